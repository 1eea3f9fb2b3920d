/*
 * Open ApiRequestCallback subclass whose success and failure handlers both do nothing.
 */
package cn.valnetra.net.util

open class TypeToken<T> : ApiRequestCallback<T>() {
    override fun onApiRequestSuccess(requestResult: T, baseResult: RequestResult<*>?) {
    }

    override fun onApiRequestFail(failCause: String, baseResult: RequestResult<*>?) {
    }
}
