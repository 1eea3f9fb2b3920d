/*
 * Tests FileDownloader against a MockWebServer whose dispatcher is a FileServer, and records its
 * callbacks in a DownloadRecorder whose event strings the assertions compare. Each test starts the
 * server in setUp and closes it in tearDown, and saves into a TemporaryFolder that is fresh for
 * each test. Downloads run off the test thread, so every check first polls with waitUntil until
 * the expected event shows up. The tests cover split ranged saving, stop and resume, finished and
 * re-download cases, a server without range support, failure messages and the Context constructor.
 */
package cn.valnetra.net.util.download

import android.content.ContextWrapper
import android.os.Environment
import cn.valnetra.net.util.DownloadRecorder
import cn.valnetra.net.util.FileServer
import cn.valnetra.net.util.waitUntil
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileDownloaderTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val server = MockWebServer()
    private val files = FileServer()
    private val callback = DownloadRecorder()

    @Before
    fun setUp() {
        server.dispatcher = files
        server.start()
    }

    @After
    fun tearDown() = server.close()

    private fun url(path: String) = server.url(path).toString()

    /**
     * Counts every event on the shared recorder that begins with the prefix, so a later wait in
     * the same test needs a higher count; for example, the second failure needs waitFor("fail",
     * 2).
     */
    private fun waitFor(prefix: String, count: Int = 1) =
        waitUntil(prefix) { callback.events.count { it.startsWith(prefix) } >= count }

    @Test
    fun startDownload_savesTheServedFileInRanges() {
        val downloader = FileDownloader(url("/file"), callback, 5, "文件", folder.root, "a.bin")
        downloader.startDownload()
        waitFor("completed")
        val saved = File(folder.root, "a.bin")
        assertEquals(
            listOf("pre:文件", "start:文件:${files.data.size}", "completed:${saved.absolutePath}"),
            callback.events
        )
        assertArrayEquals(files.data, saved.readBytes())
        assertFalse(File(folder.root, "a.bin.temp").exists())
        assertFalse(downloader.isDownloading)
        val size = files.data.size
        // With a chunk length of 52429, range i runs from i*52429 to i*52429+52428, and the last
        // end is clipped to size-1; so range 0 is bytes=0-52428. Both sides are compared as sets,
        // so the order in which the requests arrive does not matter.
        assertEquals(
            (0 until 5).map { "bytes=${it * 52429}-${minOf(it * 52429 + 52428, size - 1)}" }.toSet(),
            files.ranges.toSet()
        )
        // 文件信息的响应已关闭，它的连接能被分段请求复用
        assertTrue((0..5).any { server.takeRequest().exchangeIndex > 0 })
    }

    @Test
    fun stopThenStart_resumesFromSavedProgress_thenCompleteFileIsReported() {
        // Throttling keeps the first run slow, so it can be stopped after only part of the data
        // has arrived.
        files.throttled = true
        val downloader = FileDownloader(url("/file"), callback, 2, "文件", folder.root, "b.bin")
        downloader.startDownload()
        waitUntil("下载一部分") { callback.loaded > 0 }
        downloader.stopDownload()
        assertFalse(downloader.isDownloading)
        // Clearing the recorded ranges leaves only the requests of the resumed run for the offset
        // check below.
        files.ranges.clear()
        files.throttled = false
        downloader.startDownload()
        waitFor("completed")
        // Takes the start offset from each "bytes=start-end" header. With two ranges, a fresh run
        // starts at 0 and size/2, so any other start shows the resume used the saved progress.
        val resumedStarts = files.ranges.map { it.removePrefix("bytes=").substringBefore("-").toLong() }
        assertTrue(files.ranges.toString(), resumedStarts.any { it != 0L && it != files.data.size / 2L })
        assertArrayEquals(files.data, File(folder.root, "b.bin").readBytes())

        // Starting again on a file that is already complete reports "downloaded" with its path
        // rather than "completed".
        downloader.startDownload()
        waitFor("downloaded")
        assertEquals("downloaded:" + File(folder.root, "b.bin").absolutePath, callback.events.last())

        // Overwriting with ten zero bytes spoils the file, and reDownload must fetch it again and
        // report a second "completed".
        File(folder.root, "b.bin").writeBytes(ByteArray(10))
        downloader.reDownload()
        waitFor("completed", 2)
        assertArrayEquals(files.data, File(folder.root, "b.bin").readBytes())
    }

    @Test
    fun serverWithoutRanges_isReadInOneRange_andFailuresAreReported() {
        // Although five ranges are asked for, "/plain" is fetched as the single range
        // bytes=0-(size-1). With no save name given, the file is stored as "plain".
        FileDownloader(url("/plain"), callback, 5, "文件", folder.root).startDownload()
        waitFor("completed")
        assertEquals(listOf("bytes=0-${files.data.size - 1}"), files.ranges)
        assertArrayEquals(files.data, File(folder.root, "plain").readBytes())

        // A URL that is not http is rejected at once, and the message quotes the URL.
        FileDownloader("ftp://x/y", callback, 5, "文件", folder.root).startDownload()
        waitFor("fail")
        assertEquals("fail:下载文件的url无效，url = ftp://x/y", callback.events.last())

        val missing = FileDownloader(url("/missing"), callback, 5, "文件", folder.root)
        missing.startDownload()
        waitFor("fail", 2)
        assertEquals("fail:获取文件大小失败，响应码：404", callback.events.last())
        // 没有文件大小时重新下载要再次获取，不能报告下载完成
        missing.reDownload()
        // Four fail-or-completed events are expected by now: the first completion, the ftp
        // failure, the 404 failure and the result of the re-download.
        waitUntil("重新下载的结果") { callback.events.count { it.startsWith("fail") || it.startsWith("completed") } >= 4 }
        assertEquals("fail:获取文件大小失败，响应码：404", callback.events.last())

        // The directory "none" does not exist, so opening the file throws FileNotFoundException,
        // which is reported as the fourth failure.
        FileDownloader(url("/plain"), callback, 5, "文件", File(folder.root, "none")).startDownload()
        waitFor("fail", 4)
        assertTrue(callback.events.last(), callback.events.last().startsWith("fail:下载文件失败，读写文件时出现异常，FileNotFoundException"))
    }

    @Test
    fun contextForm_savesIntoExternalDownloads() {
        val context = RuntimeEnvironment.getApplication()
        // The Context form leaves the thread count at its default and saves into the app's
        // external Downloads directory.
        FileDownloader(context, url("/file"), callback, fileName = "文件", saveFileName = "c.bin").startDownload()
        waitFor("completed")
        val saved = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "c.bin")
        assertArrayEquals(files.data, saved.readBytes())

        // A context whose external files directory is null must fail with the storage message
        // instead of downloading.
        val noCard = object : ContextWrapper(context) {
            override fun getExternalFilesDir(type: String?): File? = null
        }
        FileDownloader(noCard, url("/file"), callback, fileName = "文件").startDownload()
        waitFor("fail")
        assertEquals("fail:无法访问SD卡，请检查SD卡是否存正常", callback.events.last())
    }
}
