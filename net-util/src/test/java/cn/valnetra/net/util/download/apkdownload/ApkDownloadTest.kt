/*
 * Tests the APK download flow through a Robolectric TestActivity: ApkDownloadPresenter, the
 * progress and tip dialogs, and ApkUtil.install, with files served by a MockWebServer backed by
 * FileServer. setUp starts the server, builds the activity and uses its filesDir as the download
 * directory. It also empties FileProvider's static cache by reflection, so each test's content
 * URIs resolve against that test's data directory. Dialogs are found by fragment tag, and
 * waitUntil polls until text or state appears, because downloads finish off the main thread.
 * assertInstallIntent checks the install intent's action, type, authority and read grant, and
 * checks that the content URI reads back the same bytes as the APK.
 */
package cn.valnetra.net.util.download.apkdownload

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import cn.valnetra.net.util.FileServer
import cn.valnetra.net.util.R
import cn.valnetra.net.util.TestActivity
import cn.valnetra.net.util.click
import cn.valnetra.net.util.download.dialog.DownloadDialog
import cn.valnetra.net.util.download.dialog.MyDialog
import cn.valnetra.net.util.waitUntil
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ApkDownloadTest {
    private val server = MockWebServer()
    private val files = FileServer()
    private lateinit var controller: ActivityController<TestActivity>
    private lateinit var activity: TestActivity
    private lateinit var dir: File

    @Before
    fun setUp() {
        server.dispatcher = files
        server.start()
        controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        activity = controller.get()
        dir = activity.filesDir
        // Robolectric 每个测试的数据目录都不同，FileProvider 却把第一次解析的目录缓存在静态表里
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Returns null when no fragment carries the tag, which the tests use to assert that a dialog
     * has closed.
     */
    private fun fragment(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    /** 等到提示对话框显示出这段文字 */
    private fun tip(message: String): AlertDialog {
        // Matches the exact message, so a tip dialog still showing different text from an earlier
        // step does not count.
        waitUntil(message) {
            (fragment("tipDialog")?.dialog?.findViewById<TextView>(android.R.id.message))?.text == message
        }
        return fragment("tipDialog")!!.dialog as AlertDialog
    }

    /**
     * Assumes the progress dialog is already showing; otherwise the non-null assertions throw.
     */
    private fun downloadView() = fragment("downloadDialog")!!.dialog!!

    private fun assertInstallIntent(intent: Intent, apk: File) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("cn.valnetra.net.util.NetUtilFileProvider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content resolver proves the provider URI maps back to the same file
        // on disk.
        assertArrayEquals(apk.readBytes(), activity.contentResolver.openInputStream(intent.data!!)!!.readBytes())
    }

    @Test
    fun download_showsProgress_thenInstallsFromCompletedDialog() {
        // A one-count latch is given to the file server before the start and released only while
        // paused, so the pause and resume buttons are tested during a download that has not
        // finished.
        files.hold = CountDownLatch(1)
        val presenter = ApkDownloadPresenter(activity, false)
        presenter.startNewDownload("测试应用", server.url("/file").toString(), "com.example", "3", dir)
        waitUntil("进度对话框") { presenter.isDownloading() && fragment("downloadDialog")?.dialog != null }
        val progress = downloadView()
        assertEquals("正在下载测试应用", progress.findViewById<TextView>(R.id.tv_title)!!.text)
        // The bar's maximum equals the served byte count, so progress is measured in bytes.
        assertEquals(files.data.size, progress.findViewById<ProgressBar>(R.id.pb_progress)!!.max)

        val pause = progress.findViewById<Button>(R.id.btn_pause)!!
        // Pausing stops the download and relabels the button "开始下载"; the next click resumes it and
        // restores "暂停下载".
        click(pause)
        assertFalse(presenter.isDownloading())
        assertEquals("开始下载", pause.text)
        files.hold.countDown()
        click(pause)
        assertEquals("暂停下载", pause.text)

        // The completion tip's positive button reads "安装". Clicking it closes the progress dialog
        // and starts an install intent for the file named package_version.apk, here
        // com.example_3.apk.
        click(tip("下载完成!").getButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals("安装", text) })
        val apk = File(dir, "com.example_3.apk")
        assertArrayEquals(files.data, apk.readBytes())
        assertTrue(fragment("downloadDialog") == null)
        assertInstallIntent(shadowOf(activity).nextStartedActivity, apk)
    }

    @Test
    fun installLambda_getsPath_andCompleteApkOffersRedownloadOrInstall() {
        val paths = mutableListOf<String>()
        // The lambda receives the APK's absolute path, once when the download completes and again
        // each time "直接安装" is chosen.
        val presenter = ApkDownloadPresenter(activity, true) { paths += it }
        presenter.startNewDownload("应用", server.url("/file").toString(), "com.example", "4", dir)
        val apk = File(dir, "com.example_4.apk")
        waitUntil("install 收到路径") { paths == listOf(apk.absolutePath) }

        // Asking again for the same package and version after a complete download brings up the
        // offer: the positive button re-downloads and the negative button installs directly.
        presenter.startNewDownload("应用", server.url("/file").toString(), "com.example", "4", dir)
        val offer = tip("应用之前就下载好了，是否直接安装?")
        assertEquals("重新下载", offer.getButton(AlertDialog.BUTTON_POSITIVE).text)
        click(offer.getButton(AlertDialog.BUTTON_NEGATIVE).apply { assertEquals("直接安装", text) })
        assertEquals(listOf(apk.absolutePath, apk.absolutePath), paths)

        // Waits for the old tip to close, so that tip() below matches only the newly shown offer.
        waitUntil("提示关闭") { fragment("tipDialog") == null }
        presenter.startNewDownload("应用", server.url("/file").toString(), "com.example", "4", dir)
        click(tip("应用之前就下载好了，是否直接安装?").getButton(AlertDialog.BUTTON_POSITIVE))
        // The re-download's completion passes the path to the lambda a third time.
        waitUntil("重新下载完成") { paths.size == 3 }
        assertArrayEquals(files.data, apk.readBytes())
    }

    @Test
    fun failure_showsItsMessage() {
        // A 404 surfaces its message in the tip, and confirming it leaves no progress dialog
        // behind.
        ApkDownloadPresenter(activity, false).startNewDownload("应用", server.url("/missing").toString(), "p", "1", dir)
        click(tip("获取文件大小失败，响应码：404").getButton(AlertDialog.BUTTON_POSITIVE))
        assertTrue(fragment("downloadDialog") == null)
    }

    @Test
    fun dialogs_showSizes_forcedUpdateHidesButtons_andCloseWhenRecreated() {
        // Built with true, the dialog hides its button row and shows the placeholder instead.
        val dialog = DownloadDialog("应用", true, {}, {})
        dialog.setMax(4096)
        dialog.show(activity.supportFragmentManager, "d")
        waitUntil("对话框") { dialog.dialog != null }
        dialog.setProgress(2048, 1000)
        val view = dialog.dialog!!
        // Sizes use decimal kilobytes: 2048 bytes shows as 2.05 kB and 4096 as 4.10 kB. A speed of
        // 1000 shows as 1.00 kB/s.
        assertEquals("2.05 kB/4.10 kB", view.findViewById<TextView>(R.id.tv_progress)!!.text)
        assertEquals("1.00 kB/s", view.findViewById<TextView>(R.id.tv_download_speed)!!.text)
        assertEquals(2048, view.findViewById<ProgressBar>(R.id.pb_progress)!!.progress)
        assertEquals(View.GONE, view.findViewById<View>(R.id.ll_button)!!.visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.view_placeholder)!!.visibility)

        MyDialog.show(activity, activity.supportFragmentManager, "tipDialog") { setMessage("提示") }
        waitUntil("提示") { fragment("tipDialog")?.dialog != null }
        // Recreating the activity while both dialogs show must leave neither fragment; idling the
        // main looper runs the pending fragment work first.
        activity = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(fragment("d") == null && fragment("tipDialog") == null)
    }

    @Test
    fun apkUtilInstall_startsViewIntentThroughFileProvider() {
        val apk = File(activity.cacheDir, "a.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Called with the application context, the intent must also carry FLAG_ACTIVITY_NEW_TASK,
        // which is checked on top of the common install checks.
        ApkUtil.install(activity.application, apk.absolutePath)
        val intent = shadowOf(activity.application).nextStartedActivity
        assertInstallIntent(intent, apk)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
