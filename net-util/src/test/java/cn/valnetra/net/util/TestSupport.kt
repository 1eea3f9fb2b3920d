/*
 * Shared test support: main-looper pumping, waiting on asynchronous callbacks, a per-test
 * MockWebServer, recorders for API and download callbacks, small model types, a range-aware file
 * server and a bare activity. Library callbacks are posted to the main looper, which Robolectric
 * runs only when idled, so waitUntil and click idle it explicitly.
 */
package cn.valnetra.net.util

import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import cn.valnetra.net.util.download.DownloadCallback
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

fun click(view: View) {
    view.performClick()
    // Idling runs whatever the click posted, so assertions after click see its effects.
    shadowOf(Looper.getMainLooper()).idle()
}

/** 回调都投递到主线程：空转主线程 Looper，直到条件成立 */
fun waitUntil(what: String, done: () -> Boolean) {
    // Gives up after 15 seconds with an IllegalStateException naming what was awaited.
    val deadline = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "等待超时：$what" }
        // The sleep lets OkHttp threads make progress before each idle runs what they posted.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** 用 OkHttp 的 Callback 发送，返回它收到的响应体 */
fun bodyThroughCallback(send: (Callback) -> Unit): String? {
    val latch = CountDownLatch(1)
    var body: String? = null
    send(object : Callback {
        override fun onFailure(call: Call, e: IOException) = latch.countDown()
        override fun onResponse(call: Call, response: Response) {
            body = response.body.string()
            latch.countDown()
        }
    })
    // Failure also counts the latch down, leaving body null; the 5-second await makes a hang fail
    // loudly.
    check(latch.await(5, TimeUnit.SECONDS)) { "OkHttp 回调超时" }
    return body
}

/** 每个测试一个本机 MockWebServer */
abstract class ServerTest {
    /**
     * JUnit creates a fresh instance for every test method, so each test gets its own server and
     * reply queue.
     */
    protected val server = MockWebServer()

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.close()

    protected fun reply(body: String, code: Int = 200) =
        server.enqueue(MockResponse.Builder().code(code).body(body).build())
}

/** 记录结果；T 由匿名子类给出，例如 object : Recorder<User>() {} */
abstract class Recorder<T> : ApiRequestCallback<T>() {
    var result: T? = null
    var fail: String? = null
    var base: RequestResult<*>? = null
    val done get() = result != null || fail != null

    override fun onApiRequestSuccess(requestResult: T, baseResult: RequestResult<*>?) {
        result = requestResult
        base = baseResult
    }

    override fun onApiRequestFail(failCause: String, baseResult: RequestResult<*>?) {
        fail = failCause
        base = baseResult
    }
}

/**
 * Implementing IRequestResult is what makes Nice read this type from the envelope's obj; Plain
 * below is read from the whole body.
 */
class User : IRequestResult {
    var name: String? = null
    var age = 0
}

class Plain(val name: String)

class DownloadRecorder : DownloadCallback {
    val events = CopyOnWriteArrayList<String>()
    var loaded = 0L
    fun has(event: String) = events.contains(event)

    override fun onPreDownload(fileDisplayName: String) { events += "pre:$fileDisplayName" }
    override fun onDownloadStart(fileDisplayName: String, fileSize: Long) { events += "start:$fileDisplayName:$fileSize" }
    override fun onLoading(currentPosition: Long, speed: Long) { loaded = currentPosition }
    override fun onDownloadCompleted(fileSavedPath: String) { events += "completed:$fileSavedPath" }
    override fun onDownloadFail(errorMsg: String) { events += "fail:$errorMsg" }
    override fun onDownloaded(filePath: String) { events += "downloaded:$filePath" }
}

/** 文件服务器：/file 支持 Range（206），/plain 不带 Accept-Ranges，其余 404 */
class FileServer(val data: ByteArray = ByteArray(256 * 1024) { (it * 31 % 251).toByte() }) : Dispatcher() {
    val ranges = CopyOnWriteArrayList<String>()
    var throttled = false
    /** 分段请求在它放行前不回复 */
    var hold = CountDownLatch(0)

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        if (path != "/file" && path != "/plain") return MockResponse.Builder().code(404).build()
        val range = request.headers["Range"]
        range?.let {
            ranges += it
            hold.await()
        }
        var from = 0
        var to = data.size - 1
        val builder = MockResponse.Builder()
        // Only /file advertises Accept-Ranges and honours Range with a 206; /plain always sends
        // all the data with 200.
        if (path == "/file") {
            builder.addHeader("Accept-Ranges", "bytes")
            if (range != null) {
                // Both ends are inclusive, so bytes=100-199 serves 100 bytes.
                val (a, b) = range.removePrefix("bytes=").split("-").map { it.toInt() }
                from = a
                to = b
                builder.code(206).addHeader("Content-Range", "bytes $a-$b/${data.size}")
            }
        }
        // Throttling sends 16 KiB per 100 ms, which keeps a download running long enough to be
        // stopped or watched.
        if (throttled) builder.throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS)
        return builder.body(Buffer().write(data, from, to - from + 1)).build()
    }
}

class TestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate because AppCompatActivity requires a
        // Theme.AppCompat descendant.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
        super.onCreate(savedInstanceState)
    }
}
