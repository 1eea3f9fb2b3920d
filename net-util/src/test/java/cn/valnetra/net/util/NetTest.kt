/*
 * Robolectric tests that send NET.Builder requests to the per-test MockWebServer and check what
 * reaches a Recorder: query and header on GET, the form body on POST, the envelope's obj or msg,
 * the HTTP error text, and a replaced default client. Raw delivery through an OkHttp Callback and
 * a custom response handler is checked too, and each asynchronous result is awaited by pumping the
 * main looper.
 */
package cn.valnetra.net.util

import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetTest : ServerTest() {
    @Test
    fun requests_areReadAsRequestResult_andDefaultClientCanChange() {
        reply("""{"success":true,"obj":{"name":"a"}}""")
        val plain = object : Recorder<Plain>() {}
        NET.Builder().get(server.url("/p").toString()).addParam("id", "7").addHeader("X-Token", "t").go(plain)
        waitUntil("GET") { plain.done }
        // The body is an envelope, so the result comes from obj even though Plain doesn't
        // implement IRequestResult.
        assertEquals("a", plain.result!!.name)
        val get = server.takeRequest()
        assertEquals("/p?id=7", get.target)
        assertEquals("t", get.headers["X-Token"])

        reply("""{"success":true,"obj":[1,2]}""")
        val list = object : Recorder<List<Int>>() {}
        NET.Builder().post(server.url("/l").toString()).addParam("k", "v").go(list)
        waitUntil("POST") { list.done }
        assertEquals(listOf(1, 2), list.result)
        assertEquals("k=v", server.takeRequest().body!!.utf8())

        reply("""{"success":false,"msg":"没有权限"}""")
        val failed = object : Recorder<Plain>() {}
        NET.Builder().get(server.url("/").toString()).go(failed)
        waitUntil("失败") { failed.done }
        assertEquals("没有权限", failed.fail)

        reply("", 404)
        val httpError = object : Recorder<Plain>() {}
        NET.Builder().get(server.url("/").toString()).go(httpError)
        waitUntil("404") { httpError.done }
        assertEquals("404 服务器忙，请稍后再试。", httpError.fail)
        // The failed and 404 requests were never taken, so these two takes drain them and the next
        // take reads the request sent through the new client.
        server.takeRequest()
        server.takeRequest()

        // The interceptor stamps X-Client on every request, so seeing it at the server proves NET
        // now sends through this client.
        NET.changeDefaultOkHttpClient(OkHttpClient.Builder().addInterceptor {
            it.proceed(it.request().newBuilder().header("X-Client", "changed").build())
        }.build())
        reply("""{"success":true,"obj":{"name":"b"}}""")
        val later = object : Recorder<Plain>() {}
        NET.Builder().get(server.url("/").toString()).go(later)
        waitUntil("新客户端") { later.done }
        assertEquals("changed", server.takeRequest().headers["X-Client"])
    }

    @Test
    fun okHttpCallbackAndCustomResponseHandler() {
        reply("raw")
        assertEquals("raw", bodyThroughCallback { NET.Builder().get(server.url("/").toString()).go<Any>(it) })

        reply("not json")
        val handled = object : Recorder<String>() {}
        // The handler reads the body itself and posts the success, so the non-JSON text arrives
        // unparsed.
        NET.Builder().get(server.url("/").toString()).go(handled, responseHandler = { response, cb ->
            val text = response.body.string()
            Nice.uiHandler.post { cb.onApiRequestSuccess(text) }
        })
        waitUntil("自定义处理") { handled.done }
        assertEquals("not json", handled.result)
    }
}
