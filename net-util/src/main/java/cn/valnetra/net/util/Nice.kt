/*
 * Builds and sends HTTP requests through OkHttp and turns their JSON responses into typed results
 * delivered on the Android main thread. A Builder collects the URL, method, headers, params or a
 * JSON or multipart body, and `createRequest` picks exactly one body kind. The `go` variants send
 * the request asynchronously, and the `Sync` variants block the calling thread. Typed responses
 * pass through `processResponse`, which checks the status and the body and then either unwraps a
 * `RequestResult` envelope or parses the body directly. Every outcome is both posted to the
 * `ApiRequestCallback` through `uiHandler` and returned as a `SyncRequestResult`.
 */
package cn.valnetra.net.util

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.internal.GsonTypes
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

object Nice {

    /**
     * Used whenever a caller passes no client; it is a `var`, so replacing it changes every later
     * request that omits one. A call timeout of 0 leaves the whole call unbounded, so only the
     * connect, read and write limits apply.
     */
    var defaultOkHttpClient = OkHttpClient.Builder()
        .callTimeout(0, TimeUnit.SECONDS)
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    private val GSON: Gson = GsonBuilder().disableHtmlEscaping().create()

    /**
     * Bound to the main looper, so every `ApiRequestCallback` method runs on the UI thread even
     * though OkHttp calls back on its own threads.
     */
    internal val uiHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * A Builder is meant to be configured by chained calls and then sent once with one `go` or
     * `goSync` method.
     */
    class Builder {

        private val requestBuilder = Request.Builder()
        // Insertion order decides the order of query or form fields. Adding a key again replaces
        // its value but keeps its first position.
        private val params: MutableMap<String, String> = linkedMapOf()
        private var method: String = "GET"
        // Set only by `get`, `post`, `json` or `uploadFile`; sending without one of them throws
        // because it is uninitialized.
        private lateinit var url: HttpUrl

        // When set, it wins over every other body kind in `createRequest`.
        private var jsonBody: RequestBody? = null

        // Non-null only after `uploadFile`; it is checked before `method`, so upload requests
        // ignore `params`.
        private var multipartBodyBuilder: MultipartBody.Builder? = null

        // `!!` throws a NullPointerException when the string is not a valid http or https URL.
        fun get(url: String): Builder {
            this.url = url.toHttpUrlOrNull()!!
            this.method = "GET"
            return this
        }

        fun post(url: String): Builder {
            this.url = url.toHttpUrlOrNull()!!
            this.method = "POST"
            return this
        }

        // The method field is left as it was, because `createRequest` turns any `jsonBody` into a
        // POST.
        fun json(url: String, javaBean: Any): Builder {
            this.url = url.toHttpUrlOrNull()!!
            this.jsonBody = toJson(javaBean).toRequestBody("application/json; charset=utf-8".toMediaType())
            return this
        }

        // Must come before `addUploadFileParam`; a part added earlier is silently dropped because
        // the builder is still null.
        fun uploadFile(url: String): Builder {
            this.post(url)
            this.multipartBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            return this
        }

        fun addUploadFileParam(key: String, value: String): Builder {
            multipartBodyBuilder?.addFormDataPart(key, value)
            return this
        }

        // The file is streamed as the request body when sent; an unparseable `mime` gives a part
        // with no content type.
        fun addUploadFileParam(key: String, value: File, mime: String, fileName: String = value.name): Builder {
            multipartBodyBuilder?.addFormDataPart(key, fileName, value.asRequestBody(mime.toMediaTypeOrNull()))
            return this
        }

        fun addHeader(name: String, value: String): Builder {
            requestBuilder.addHeader(name, value)
            return this
        }

        // Used only for plain GET (query string) or POST (form body); JSON and upload requests
        // ignore it.
        fun addParam(key: String, value: String): Builder {
            params += key to value
            return this
        }

        // Hands the raw OkHttp response to `responseCallback` on OkHttp's thread, with no parsing
        // and no main-thread posting.
        fun <T> go(
            responseCallback: Callback,
            okHttpClient: OkHttpClient? = null
        ) {
            val request = createRequest()
            val client = okHttpClient ?: defaultOkHttpClient

            client.newCall(request).enqueue(responseCallback)
        }

        // A custom `responseHandler` replaces `processResponse` and then owns the whole job of
        // calling the callback.
        fun <T> go(
            callback: ApiRequestCallback<T>,
            okHttpClient: OkHttpClient? = null,
            responseHandler: ((response: Response, ApiRequestCallback<T>) -> SyncRequestResult<T>)? = null
        ) {
            val request = createRequest()
            sendRequest(okHttpClient ?: defaultOkHttpClient, request, responseHandler, callback)
        }

        fun goString(
            callback: ApiRequestCallback<String>,
            okHttpClient: OkHttpClient? = null
        ) {
            val request = createRequest()
            val client = okHttpClient ?: defaultOkHttpClient
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    uiHandler.post { callback.onApiRequestFail(getFailureDesc(e, request.url), null) }
                }

                // `use` closes the response on every path; the trailing `Unit` makes the
                // expression body match `onResponse`'s return type.
                override fun onResponse(call: Call, response: Response) = response.use {
                    try {
                        val body = response.body!!.string()
                        Timber.v("响应体：$body")
                        uiHandler.post { callback.onApiRequestSuccess(body, null) }
                    } catch (e: Exception) {
                        uiHandler.post { callback.onApiRequestFail(getFailureDesc(e, request.url), null) }
                    }
                    Unit
                }

            })
        }

        // Blocks the calling thread until the response is read, so it must not run on the main
        // thread. Any exception from `execute` or from the handler becomes a result with only the
        // failure text set.
        fun <T> goSync(
            typeToken: TypeToken<T>,
            okHttpClient: OkHttpClient? = null,
            responseHandler: ((response: Response, ApiRequestCallback<T>) -> SyncRequestResult<T>)? = null
        ): SyncRequestResult<T> {
            val request = createRequest()
            val client = okHttpClient ?: defaultOkHttpClient
            return try {
                client.newCall(request).execute().use {
                    val handler = responseHandler ?: ::processResponse
                    handler.invoke(it, typeToken)
                }
            } catch (e: Exception) {
                SyncRequestResult(null, null, getFailureDesc(e, request.url))
            }
        }

        fun goStringSync(okHttpClient: OkHttpClient? = null): SyncRequestResult<String> {
            val request = createRequest()
            val client = okHttpClient ?: defaultOkHttpClient
            // The outer catch covers network failure in `execute`, and the inner catch covers
            // failure while reading the body.
            return try {
                client.newCall(request).execute().use {
                    try {
                        val body = it.body!!.string()
                        Timber.v("响应体：$body")
                        SyncRequestResult(body, null, null)
                    } catch (e: Exception) {
                        SyncRequestResult(null, null, getFailureDesc(e, request.url))
                    }
                }
            } catch (e: Exception) {
                SyncRequestResult(null, null, getFailureDesc(e, request.url))
            }
        }

        private fun createRequest(): Request {

            if (jsonBody != null) {

                requestBuilder
                    .url(this.url)
                    .post(jsonBody!!)

            } else if (multipartBodyBuilder != null) {

                val multipartBody = multipartBodyBuilder!!.build()

                requestBuilder
                    .url(this.url)
                    .post(multipartBody)

            } else if (method == "GET") {

                // `addQueryParameter` appends, so parameters already in the URL are kept and a
                // repeated name appears twice.
                val urlBuilder = url.newBuilder()

                params.forEach { (key, value) ->
                    urlBuilder.addQueryParameter(key, value)
                }

                val url = urlBuilder.build()
                requestBuilder
                    .url(url)
                    .get()


            } else if (method == "POST") {

                val bodyBuilder = FormBody.Builder()
                params.forEach { (key, value) ->
                    bodyBuilder.add(key, value)
                }

                val body = bodyBuilder.build()

                requestBuilder.url(url).post(body)

            }

            // `requestBuilder` is a field, so headers added through `addHeader` accumulate on it
            // before this build.
            return requestBuilder.build()
        }
    }


    private fun <T> sendRequest(
            okHttpClient: OkHttpClient? = null,
            request: Request,
            responseHandler: ((response: Response, ApiRequestCallback<T>) -> SyncRequestResult<T>)? = null,
            callback: ApiRequestCallback<T>
    ) {

        val client = okHttpClient ?: defaultOkHttpClient

        val responseCallback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val failCause = getFailureDesc(e, request.url)
                uiHandler.post { callback.onApiRequestFail(failCause, null) }
            }

            // The response is closed after the handler returns; a handler must read the body
            // inside this call.
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val handler = responseHandler ?: ::processResponse
                    handler.invoke(it, callback)
                }
            }
        }

        client.newCall(request).enqueue(responseCallback)
    }

    /**
     * Failure texts are either a fixed busy message prefixed with a code (the HTTP status, -100,
     * -101 or -102) or a description from `getFailureDesc`.
     */
    private fun <T> processResponse(response: Response, callback: ApiRequestCallback<T>): SyncRequestResult<T> {
        val url = response.request.url

        if (!response.isSuccessful) {

            // 响应代码异常
            val responseCode = response.code

            // An unreadable error body becomes an empty string, so the envelope parse below falls
            // back to a default `RequestResult`.
            val responseBody = try {
                response.body!!.string()
            } catch (e: Exception) {
                ""
            }

            // Parsed with the raw class, so `obj` gets no target type here; only `responseCode` is
            // reliably filled in.
            val baseResult = (fromJson(responseBody, RequestResult::class.java) ?: RequestResult<Any>())
                .apply {
                    this.responseCode = responseCode
                }

            Timber.v("响应体：$responseBody")

            Timber.w("OkHttp请求出现异常, responseCode: $responseCode，responseBody：${responseBody}，url = $url")

            val failCause = "$responseCode 服务器忙，请稍后再试。"
            uiHandler.post { callback.onApiRequestFail(failCause, baseResult) }

            return SyncRequestResult(null, baseResult, failCause)
        }

        val body: String? = try {
            val body = response.body!!.string()
            Timber.v("响应体：$body")
            body
        } catch (e: Exception) {
            val failCause = getFailureDesc(e, url)
            uiHandler.post {
                callback.onApiRequestFail(failCause, null)
            }
            return SyncRequestResult(null, null, failCause)
        }

        // This catches both a null body and a zero-length body.
        if (TextUtils.isEmpty(body)) {
            Timber.w("OkHttp请求出现异常，服务器返回空值, url = $url")

            val failCause = "-100 服务器忙，请稍后再试。"
            uiHandler.post { callback.onApiRequestFail(failCause, null) }

            return SyncRequestResult(null, null, failCause)
        }

        // 目标类型实现了 IRequestResult 时，按 RequestResult 包装结构解析
        val needRequestResult = when (val type = callback.type) {
            is Class<*> -> {
                // `interfaces` lists only interfaces the class declares directly. For example,
                // `List<Foo>` has raw type `List`, whose interfaces do not include
                // `IRequestResult`, so it goes to `parse`.
                type.interfaces.any { it == IRequestResult::class.java }
            }
            is ParameterizedType -> {
                if (type.rawType is Class<*>) {
                    (type.rawType as Class<*>).interfaces.any { it == IRequestResult::class.java }
                } else {
                    false
                }
            }
            else -> {
                false
            }
        }


        // `body!!` cannot fail here, because the empty check above has already returned for null.
        return if (needRequestResult) {
            parseRequestResult(response, body!!, callback)
        } else {
            parse(url, body!!, callback)
        }
    }

    private fun <T> parseRequestResult(
        response: Response,
        json: String,
        callback: ApiRequestCallback<T>
    ): SyncRequestResult<T> {
        val url = response.request.url
        val responseCode = response.code

        // This builds the type `RequestResult<callback.type>` so that Gson deserializes `obj` as
        // the caller's type rather than as a map.
        val type = GsonTypes.newParameterizedTypeWithOwner(null, RequestResult::class.java, callback.type)

        val requestResult = fromJson<RequestResult<T>>(json, type)
        // The HTTP status is stored before the checks, so every failure result below still carries
        // it.
        requestResult?.responseCode = responseCode

        if (requestResult == null) {
            Timber.w("请求失败：json无法解析为$type，json = $json, url = $url")
            val failCause = "服务器返回的数据无法解析，请稍后再试"

            uiHandler.post { callback.onApiRequestFail(failCause, null) }

            return SyncRequestResult(null, null, failCause)
        }

        val success = requestResult.success
        val obj = requestResult.obj

        // The checks run in order: missing `success`, then `false`, then a missing `obj`. Only a
        // true `success` with a non-null `obj` counts as success.
        if (success == null) {
            Timber.w("请求失败：success字段为null，json = $json, url = $url")
            val failCause = "-101 服务器忙，请稍后再试。"
            uiHandler.post { callback.onApiRequestFail(failCause, requestResult) }
            return SyncRequestResult(null, requestResult, failCause)
        }

        if (!success) {
            Timber.w("请求失败, success = false, json = $json, url = $url")

            // The server's `msg` is preferred; without one, the raw JSON is shown.
            val failCause = requestResult.msg ?: "请求失败：$json"

            uiHandler.post { callback.onApiRequestFail(failCause, requestResult) }
            return SyncRequestResult(null, requestResult, failCause)
        }

        if (obj == null) {
            Timber.w("请求失败, obj = null, json = $json, url = $url")

            val failCause = "-102 服务器忙，请稍后再试。"
            uiHandler.post { callback.onApiRequestFail(failCause, requestResult) }
            return SyncRequestResult(null, requestResult, failCause)
        }

        uiHandler.post { callback.onApiRequestSuccess(obj, requestResult) }

        return SyncRequestResult(obj, requestResult, null)
    }

    /**
     * Used when the target type is not an envelope; a null parse result, including a JSON `null`
     * literal, counts as a failure.
     */
    private fun <T> parse(url: HttpUrl, json: String, callback: ApiRequestCallback<T>): SyncRequestResult<T> {
        val obj: T? = fromJson(json, callback.type)
        return if (obj == null) {
            Timber.w("请求失败：json无法解析为${callback.type}，json = $json, url = $url")
            val failCause = "服务器返回的数据无法解析，请稍后再试"

            uiHandler.post { callback.onApiRequestFail(failCause, null) }

            SyncRequestResult(null, null, failCause)

        } else {

            uiHandler.post { callback.onApiRequestSuccess(obj, null) }

            SyncRequestResult(obj, null, null)
        }
    }

    internal fun getFailureDesc(e: Exception, url: HttpUrl): String {
        Timber.w("OkHttp请求出现异常(${e.javaClass.simpleName}: ${e.message})" + ", url = $url")
        Timber.v(e, "OkHttp请求出现异常, url = $url")

        // `&&` binds tighter than `||`, so any `SocketTimeoutException` counts as a timeout.
        // Another `InterruptedIOException` counts only when its message is exactly "timeout".
        val failCause = if (e is SocketTimeoutException || e is InterruptedIOException && "timeout" == e.message) {
            "请求超时，请稍后再试。"
        } else {
            "网络异常，${e.javaClass.simpleName}: ${e.message}"
        }

        return failCause
    }


    /**
     * Serialization errors are logged and swallowed, so the caller receives an empty string
     * instead of an exception.
     */
    fun toJson(src: Any): String {
        var json = ""
        try {
            json = GSON.toJson(src)
        } catch (e: Exception) {
            Timber.w(e, "指定的对象不能转换为json，该对象为：$src")
        }

        return json
    }


    /**
     * Any parse exception is logged and turned into a null return value.
     */
    fun <T> fromJson(json: String, clazz: Class<T>): T? {
        var t: T? = null
        try {
            t = GSON.fromJson(json, clazz)
        } catch (e: Exception) {
            Timber.w(e, "解析json数据时出现异常\njson = $json")
        }
        return t
    }


    /**
     * This overload accepts a generic `Type`, such as a `ParameterizedType`. `T` is not checked
     * against `type`, so a mismatch shows up only where the result is used.
     */
    fun <T> fromJson(json: String, type: Type): T? {
        var t: T? = null
        try {
            t = GSON.fromJson(json, type)
        } catch (e: Exception) {
            Timber.w(e, "解析json数据时出现异常\njson = $json")
        }
        return t
    }


}
