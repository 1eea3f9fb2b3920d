/*
 * Holds the outcome of a synchronous request. A non-null result means success; otherwise
 * errorMessage describes the failure. baseResult is stored but never read here.
 */
package cn.valnetra.net.util

/**
 * 同步请求结果包装类
 */
class SyncRequestResult<T>(
    private val requestResult: T?,
    private val baseResult: RequestResult<*>?,
    private val errorMessage: String?
) {

    fun isSuccess(): Boolean {
        return requestResult != null
    }

    fun getResult(): T {
        // Throws if isSuccess is false, so check it first.
        return requestResult!!
    }

    fun getError(): String {
        // Throws when errorMessage is null.
        return errorMessage!!
    }

    override fun toString(): String {
        return SyncRequestResult::class.java.simpleName + "(result=" + requestResult + ", error=" + errorMessage + ")"
    }
}
