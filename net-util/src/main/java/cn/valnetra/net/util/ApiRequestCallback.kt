package cn.valnetra.net.util

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * 请求回调，结果在主线程返回。T 由子类的泛型参数给出，例如 object : ApiRequestCallback<User>() {}
 * NET 只传一个参数，baseResult 此时为 null
 */
abstract class ApiRequestCallback<T> {

    /**
     * 子类给出的泛型参数，Nice 和 NET 按它解析响应体
     */
    val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]

    abstract fun onApiRequestSuccess(requestResult: T, baseResult: RequestResult<*>? = null)

    abstract fun onApiRequestFail(failCause: String, baseResult: RequestResult<*>? = null)
}
