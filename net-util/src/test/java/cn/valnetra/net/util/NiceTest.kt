/*
 * Robolectric tests for Nice.Builder against a per-test MockWebServer. They pin down that types
 * implementing IRequestResult are read from the success, msg and obj envelope while other types
 * are read from the whole body. They also fix the exact failure text for each kind of bad reply,
 * the form, JSON and multipart encodings, raw string and OkHttp Callback delivery, synchronous
 * calls, custom response handlers and the JSON helpers.
 */
package cn.valnetra.net.util

import mockwebserver3.MockResponse
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NiceTest : ServerTest() {
    /**
     * Waits until a callback has fired and returns the same Recorder, so assertions can chain on
     * it.
     */
    private fun <T> Recorder<T>.awaited(): Recorder<T> = apply { waitUntil("回调") { done } }

    @Test
    fun typedGet_readsIRequestResultTypesAsEnvelope_andOtherTypesDirectly() {
        reply("""{"success":true,"msg":"ok","obj":{"name":"张三","age":3}}""")
        val user = object : Recorder<User>() {}
        Nice.Builder().get(server.url("/user").toString()).addParam("id", "1").addParam("q", "a b")
            .addHeader("X-Token", "t1").go(user)
        user.awaited()
        assertEquals("张三", user.result!!.name)
        assertEquals(3, user.result!!.age)
        // base keeps the envelope fields, and responseCode holds the HTTP status, which the
        // envelope itself doesn't carry.
        assertEquals("ok", user.base!!.msg)
        assertEquals(200, user.base!!.responseCode)
        val request = server.takeRequest()
        assertEquals("GET", request.method)
        // The space in "a b" is percent-encoded as %20 in the query.
        assertEquals("/user?id=1&q=a%20b", request.target)
        assertEquals("t1", request.headers["X-Token"])

        reply("""{"name":"a"}""")
        val plain = object : Recorder<Plain>() {}
        Nice.Builder().get(server.url("/p").toString()).go(plain)
        assertEquals("a", plain.awaited().result!!.name)
        // Plain doesn't implement IRequestResult, so no envelope is read and base stays null.
        assertNull(plain.base)

        reply("""[{"name":"a"},{"name":"b"}]""")
        val list = object : Recorder<List<Plain>>() {}
        Nice.Builder().get(server.url("/l").toString()).go(list)
        assertEquals(listOf("a", "b"), list.awaited().result!!.map { it.name })
    }

    @Test
    fun failures_keepTheirMessages() {
        fun failOf(body: String, code: Int = 200): Recorder<User> {
            reply(body, code)
            val callback = object : Recorder<User>() {}
            Nice.Builder().get(server.url("/").toString()).go(callback)
            return callback.awaited()
        }
        val httpError = failOf("""{"success":false,"msg":"x"}""", 503)
        // A non-2xx status is reported as the code plus a generic text, not the body's msg, while
        // base still holds responseCode 503.
        assertEquals("503 服务器忙，请稍后再试。", httpError.fail)
        assertEquals(503, httpError.base!!.responseCode)
        // Each bad reply maps to its own code: an empty body gives -100, an envelope without
        // success gives -101, success false passes the server's msg through, and success true
        // without obj gives -102 while base is still filled in.
        assertEquals("-100 服务器忙，请稍后再试。", failOf("").fail)
        assertEquals("-101 服务器忙，请稍后再试。", failOf("""{"obj":{}}""").fail)
        assertEquals("账号不存在", failOf("""{"success":false,"msg":"账号不存在"}""").fail)
        val noObj = failOf("""{"success":true}""")
        assertEquals("-102 服务器忙，请稍后再试。", noObj.fail)
        assertEquals(true, noObj.base!!.success)
        // A body that isn't JSON at all gets the unparsable-data text, with no code.
        assertEquals("服务器返回的数据无法解析，请稍后再试", failOf("<html>").fail)

        reply("{}")
        val plain = object : Recorder<List<Plain>>() {}
        Nice.Builder().get(server.url("/").toString()).go(plain)
        // An object can't be read as a List, so {} fails the same way.
        assertEquals("服务器返回的数据无法解析，请稍后再试", plain.awaited().fail)

        // The headers arrive after 2 seconds, well past the 200 ms read timeout of the client
        // passed to go, which yields the timeout text.
        server.enqueue(MockResponse.Builder().body("{}").headersDelay(2, TimeUnit.SECONDS).build())
        val slow = object : Recorder<User>() {}
        val client = OkHttpClient.Builder().readTimeout(200, TimeUnit.MILLISECONDS).build()
        Nice.Builder().get(server.url("/").toString()).go(slow, client)
        assertEquals("请求超时，请稍后再试。", slow.awaited().fail)

        val closed = server.url("/").toString()
        // The URL is taken before the server closes, so the request meets a refused connection and
        // the message names the exception class.
        server.close()
        val refused = object : Recorder<User>() {}
        Nice.Builder().get(closed).go(refused)
        assertTrue(refused.awaited().fail, refused.fail!!.startsWith("网络异常，ConnectException"))
    }

    @Test
    fun requestBodies_formJsonAndMultipart() {
        repeat(3) { reply("ok") }
        Nice.Builder().post(server.url("/form").toString()).addParam("a", "1").addParam("b", "中").goStringSync()
        val form = server.takeRequest()
        assertEquals("POST", form.method)
        // Form values are UTF-8 percent-encoded, so 中 becomes %E4%B8%AD.
        assertEquals("a=1&b=%E4%B8%AD", form.body!!.utf8())

        Nice.Builder().json(server.url("/json").toString(), Plain("张三")).goStringSync()
        val json = server.takeRequest()
        assertEquals("POST", json.method)
        assertEquals("application/json; charset=utf-8", json.headers["Content-Type"])
        assertEquals("""{"name":"张三"}""", json.body!!.utf8())

        val file = File.createTempFile("upload", ".txt").apply { writeText("文件内容") }
        Nice.Builder().uploadFile(server.url("/up").toString()).addUploadFileParam("k", "v")
            .addUploadFileParam("f", file, "text/plain").goStringSync()
        val multipart = server.takeRequest()
        assertTrue(multipart.headers["Content-Type"]!!.startsWith("multipart/form-data"))
        val body = multipart.body!!.utf8()
        assertTrue(body, body.contains("name=\"k\"\r\n\r\nv\r\n"))
        // The file part carries the temp file's name and the content type given to
        // addUploadFileParam.
        assertTrue(body, body.contains("name=\"f\"; filename=\"${file.name}\"\r\nContent-Type: text/plain"))
        assertTrue(body, body.contains("文件内容"))
    }

    @Test
    fun rawReplies_goStringAndOkHttpCallback() {
        reply("纯文本")
        val text = object : Recorder<String>() {}
        Nice.Builder().get(server.url("/").toString()).goString(text)
        assertEquals("纯文本", text.awaited().result)

        reply("raw")
        assertEquals("raw", bodyThroughCallback { Nice.Builder().get(server.url("/").toString()).go<Any>(it) })
    }

    @Test
    fun syncRequests_returnSyncRequestResult() {
        reply("""[{"name":"a"}]""")
        // goSync takes the target type from the TypeToken and returns a SyncRequestResult instead
        // of calling back.
        val list = Nice.Builder().get(server.url("/").toString()).goSync(object : TypeToken<List<Plain>>() {})
        assertTrue(list.isSuccess())
        assertEquals("a", list.getResult()[0].name)

        reply("""{"success":false,"msg":"不行"}""")
        val failed = Nice.Builder().get(server.url("/").toString()).goSync(object : TypeToken<User>() {})
        assertFalse(failed.isSuccess())
        // In sync mode a success false envelope surfaces its msg through getError.
        assertEquals("不行", failed.getError())

        reply("文本")
        assertEquals("文本", Nice.Builder().get(server.url("/").toString()).goStringSync().getResult())
    }

    @Test
    fun customResponseHandler_replacesBuiltInProcessing() {
        // A 500 with a non-JSON body would fail built-in processing, so a success here shows the
        // handler replaced it entirely.
        server.enqueue(MockResponse.Builder().code(500).addHeader("X-Name", "header-name").body("not json").build())
        val callback = object : Recorder<String>() {}
        Nice.Builder().get(server.url("/").toString()).go(callback, responseHandler = { response, cb ->
            val name = response.header("X-Name")!!
            Nice.uiHandler.post { cb.onApiRequestSuccess(name, null) }
            SyncRequestResult(name, null, null)
        })
        assertEquals("header-name", callback.awaited().result)

        server.enqueue(MockResponse.Builder().body("x").build())
        val sync = Nice.Builder().get(server.url("/").toString())
            .goSync(object : TypeToken<Int>() {}) { response, _ -> SyncRequestResult(response.code, null, null) }
        assertEquals(200, sync.getResult())
    }

    @Test
    fun json_roundTrips() {
        val json = Nice.toJson(Plain("<张三>"))
        // The angle brackets stay literal rather than escaped.
        assertEquals("""{"name":"<张三>"}""", json)
        assertEquals("<张三>", Nice.fromJson(json, Plain::class.java)!!.name)
        val list: List<Plain>? = Nice.fromJson("""[{"name":"a"}]""", object : TypeToken<List<Plain>>() {}.type)
        assertEquals("a", list!![0].name)
        // Malformed JSON gives null instead of throwing.
        assertNull(Nice.fromJson("{", Plain::class.java))

        assertEquals(json, NET.toJson(Plain("<张三>")))
        assertEquals("<张三>", NET.fromJson<Plain>(json, Plain::class.java)!!.name)
        assertNull(NET.fromJson<Plain>("[", Plain::class.java))
    }
}
