/*
 * Builds HTTP requests with OkHttp and delivers the parsed results on the Android main thread.
 * Builder collects the URL, the method, parameters, headers and an optional JSON or multipart
 * body. go() turns these into a Request through createRequest and enqueues it on the client passed
 * in, or on the shared default client. With the ApiRequestCallback overload, processResponse
 * parses the body into a RequestResult whose obj has callback.type, then posts one success or
 * failure to uiHandler.
 */
package cn.valnetra.net.util

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.google.gson.GsonBuilder
import com.google.gson.internal.GsonTypes
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.lang.reflect.Type
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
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

object NET {
  /**
   * Disabling HTML escaping leaves characters such as <, > and & unescaped, both in toJson output
   * and in bodies built by json().
   */
  private val GSON = GsonBuilder().disableHtmlEscaping().create()
  /**
   * Each ApiRequestCallback call is posted through this handler, so callbacks run on the main
   * thread instead of OkHttp's worker threads.
   */
  private val uiHandler = Handler(Looper.getMainLooper())
  /**
   * A callTimeout of 0 sets no overall limit. Only the individual phases are bounded: 3s to
   * connect and 10s per read or write.
   */
  private var defaultOkHttpClient = OkHttpClient.Builder()
      .callTimeout(0, TimeUnit.SECONDS)
      .connectTimeout(3, TimeUnit.SECONDS)
      .readTimeout(10, TimeUnit.SECONDS)
      .writeTimeout(10, TimeUnit.SECONDS)
      .build()

  /**
   * Only calls that pass no client of their own, and are created after the swap, use the new
   * client.
   */
  fun changeDefaultOkHttpClient(okHttpClient: OkHttpClient) {
    defaultOkHttpClient = okHttpClient
  }

  class Builder {
    private val requestBuilder = Request.Builder()
    private val params = mutableMapOf<String, String>()
    private var method = "GET"
    /**
     * If go() runs before get, post, json or uploadFile, createRequest throws
     * UninitializedPropertyAccessException here.
     */
    private lateinit var url: HttpUrl
    private var jsonBody: RequestBody? = null
    private var multipartBodyBuilder: MultipartBody.Builder? = null

    /**
     * 设置请求url (GET)
     * 如果要添加查询串参数，请使用addParam()
     *
     * @return 当前Builder
     */
    fun get(url: String): Builder {
      // toHttpUrlOrNull gives null for anything that is not an http or https URL, for example
      // "example.com" with no scheme, so the !! throws NullPointerException.
      this.url = url.toHttpUrlOrNull()!!
      method = "GET"
      return this
    }

    /**
     * 设置请求url (POST)
     * 如果要添加表单参数，请使用addParam()
     *
     * @return 当前Builder
     */
    fun post(url: String): Builder {
      this.url = url.toHttpUrlOrNull()!!
      method = "POST"
      return this
    }

    /**
     * 设置请求url (支持post json)
     * 会将对象转换为json字符串，并放在HTTP body中
     *
     * @return 当前Builder
     */
    fun json(url: String, javaBean: Any): Builder {
      this.url = url.toHttpUrlOrNull()!!
      // toJson returns null when Gson fails, so a serialization error surfaces here as
      // NullPointerException. The method field is left alone because createRequest always posts a
      // JSON body.
      val json = NET.toJson(javaBean)!!
      jsonBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())
      return this
    }

    /**
     * 设置请求url (支持上传文件)
     * 上传文件使用HTTP method POST + multipart表单，但与普通的表单数据又不一样，该方法进行专门的处理
     *
     * @return 当前Builder
     */
    fun uploadFile(url: String): Builder {
      post(url)
      // Once this is set, createRequest takes the multipart branch and ignores addParam values.
      // addUploadFileParam called before this does nothing, because the builder is still null.
      multipartBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
      return this
    }

    /**
     * 为POST DATA(上传文件)添加表单参数
     *
     * @return 当前Builder
     */
    fun addUploadFileParam(key: String, value: String): Builder {
      multipartBodyBuilder?.addFormDataPart(key, value)
      return this
    }

    /**
     * 为POST DATA(上传文件)添加文件
     *
     * @return 当前Builder
     */
    fun addUploadFileParam(key: String, value: File, mime: String, fileName: String = value.name): Builder {
      // An unparsable mime string gives a null media type. The file is read only when OkHttp
      // writes the body.
      multipartBodyBuilder?.addFormDataPart(key, fileName, value.asRequestBody(mime.toMediaTypeOrNull()))
      return this
    }

    /**
     * 添加HTTP请求头
     *
     * @return 当前Builder
     */
    fun addHeader(name: String, value: String): Builder {
      // Headers are appended, so calling this twice with the same name sends both values.
      requestBuilder.addHeader(name, value)
      return this
    }

    /**
     * 添加参数
     * 对于GET请求，会将这些参数放在url查询串中
     * 对于POST请求，会将这些参数放在HTTP body中
     *
     * @return 当前Builder
     */
    fun addParam(key: String, value: String): Builder {
      // A repeated key replaces the earlier value: addParam("a","1") then addParam("a","2") sends
      // only a=2.
      params[key] = value
      return this
    }

    // 该方法使用OkHttpClient发送请求
    fun <T> go(callback: ApiRequestCallback<T>, okHttpClient: OkHttpClient? = null
               , responseHandler: ((Response, ApiRequestCallback<T>) -> Unit)? = null) {
      // A non-null responseHandler replaces processResponse. It runs on an OkHttp thread, and the
      // response is closed as soon as it returns.
      val request = createRequest()
      sendRequest(okHttpClient, request, responseHandler, callback)
    }

    // 该方法使用OkHttpClient发送请求。这是对OkHttpClient.enqueue方法的封装。
    fun <T> go(responseCallback: Callback, okHttpClient: OkHttpClient? = null) {
      // The callback runs on an OkHttp thread without posting to uiHandler, and the caller must
      // close the Response.
      val request = createRequest()
      (okHttpClient ?: defaultOkHttpClient).newCall(request).enqueue(responseCallback)
    }

    // 这里对method和参数进行处理，生成Request对象
    private fun createRequest(): Request {
      // Body precedence is JSON first, then multipart, then the method. Params apply only to the
      // plain GET and POST branches.
      if (jsonBody != null) {
        requestBuilder.url(url)
            .post(jsonBody!!)
      } else if (multipartBodyBuilder != null) {
        val requestBody = multipartBodyBuilder!!.build()
        requestBuilder.url(url)
            .post(requestBody)
      } else if (method == "GET") {
        val urlBuilder = url.newBuilder()
        for ((key, value) in params) {
          urlBuilder.addQueryParameter(key, value)
        }
        requestBuilder.url(urlBuilder.build())
            .get()
      } else if (method == "POST") {
        // POST params are sent as an application/x-www-form-urlencoded body.
        val formBodyBuilder = FormBody.Builder()
        for ((key, value) in params) {
          formBodyBuilder.add(key, value)
        }
        val requestBody = formBodyBuilder.build()
        requestBuilder.url(url)
            .post(requestBody)
      }
      // requestBuilder is reused, so a second go() on the same Builder keeps the headers added so
      // far.
      return requestBuilder.build()
    }
  }

  // 该方法使用OkHttp发送请求
  private fun <T> sendRequest(okHttpClient: OkHttpClient? = null, request: Request
                              , responseHandler: ((Response, ApiRequestCallback<T>) -> Unit)? = null
                              , callback: ApiRequestCallback<T>) {
    (okHttpClient ?: defaultOkHttpClient).newCall(request).enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        Timber.w("OkHttp请求出现异常(${e.javaClass.simpleName}: ${e.message}), 请求方式：${request.method}, url = ${request.url}")
        val failCause = when {
          // && binds tighter than ||. The timeout text is chosen for any SocketTimeoutException,
          // or for an InterruptedIOException whose message is exactly "timeout". Any other
          // IOException yields its class name and message.
          e is SocketTimeoutException || e is InterruptedIOException && e.message == "timeout" -> "请求超时，请稍后再试。"
          else -> "请求出现异常，${e.javaClass.simpleName}: ${e.message}"
        }
        uiHandler.post { callback.onApiRequestFail(failCause) }
      }

      // use() closes the response even when the handler throws.
      override fun onResponse(call: Call, response: Response) {
        // use方法用于关闭response
        response.use {
          (responseHandler ?: NET::processResponse)(response, callback)
        }
      }
    })
  }

  /**
   * Checks run in a fixed order: HTTP status, body read, empty body, parse, success null, success
   * false, obj null. Each failure posts one onApiRequestFail and returns, and the codes -100, -101
   * and -102 identify which stage failed.
   */
  private fun <T> processResponse(response: Response, callback: ApiRequestCallback<T>) {
    val url = response.request.url
    if (!response.isSuccessful) {
      val responseBody = try {
        // This body is read only for the log line, so a read error falls back to "".
        response.body!!.string()
      } catch (e: Exception) {
        ""
      }
      val responseCode = response.code
      Timber.w("OkHttp请求出现异常, responseCode: $responseCode，responseBody：$responseBody，url = $url")
      val failCause = "$responseCode 服务器忙，请稍后再试。"
      uiHandler.post { callback.onApiRequestFail(failCause) }
      return
    }

    val json = try {
      response.body!!.string()
    } catch (e: Exception) {
      Timber.w(e, "请求失败：读取响应体时发生异常, url = $url")
      // 网络出现异常，直接返回异常提示
      uiHandler.post { callback.onApiRequestFail("网络异常，${e.javaClass.simpleName}：${e.message}") }
      return
    }

    if (TextUtils.isEmpty(json)) {
      Timber.w("OkHttp请求出现异常，服务器返回空值, url = $url")
      val failCause = "-100 服务器忙，请稍后再试。"
      uiHandler.post { callback.onApiRequestFail(failCause) }
      return
    }

    // The type is built as RequestResult<callback.type> so that Gson creates obj as T. For
    // example, callback.type User gives RequestResult<User>.
    val type = GsonTypes.newParameterizedTypeWithOwner(null, RequestResult::class.java, callback.type)
    val requestResult = fromJson<RequestResult<T>>(json, type)
    if (requestResult == null) {
      Timber.w("请求失败：json无法解析为$type，json = $json, url = $url")
      uiHandler.post { callback.onApiRequestFail("服务器返回的数据无法解析，请稍后再试") }
      return
    }
    val success: Boolean? = requestResult.success
    val obj: T? = requestResult.obj

    if (success == null) {
      Timber.w("请求失败：success字段为null，json = $json, url = $url")
      val failCause = "-101 服务器忙，请稍后再试。"
      uiHandler.post { callback.onApiRequestFail(failCause) }
      return
    } else if (!success) {
      Timber.w("请求失败, success = false, json = $json, url = $url")
      // Without a server msg, the raw JSON becomes the failure text.
      val failCause = requestResult.msg ?: ("请求失败：$json")
      uiHandler.post { callback.onApiRequestFail(failCause) }
      return
    }

    // With success true, a missing obj still counts as a failure, so only a non-null obj reaches
    // onApiRequestSuccess.
    if (obj == null) {
      Timber.w("请求失败, obj = null, json = $json, url = $url")
      val failCause = "-102 服务器忙，请稍后再试。"
      uiHandler.post { callback.onApiRequestFail(failCause) }
      return
    }

    Timber.d("请求成功：$url")
    uiHandler.post { callback.onApiRequestSuccess(obj) }
  }

  /**
   * Returns null instead of throwing when Gson cannot serialize src, and logs the failure.
   */
  fun toJson(src: Any): String? {
    var json: String? = null
    try {
      json = GSON.toJson(src)
    } catch (e: Exception) {
      Timber.w(e, "指定的对象不能转换为json，该对象为：$src")
    }
    return json
  }

  /**
   * The result is cast unchecked to T. Any Gson exception is logged and turned into null.
   */
  fun <T> fromJson(json: String, type: Type): T? {
    var bean: T? = null
    try {
      bean = GSON.fromJson(json, type)
    } catch (e: Exception) {
      Timber.w(e, "解析json数据时出现异常\njson = $json")
    }
    return bean
  }
}
