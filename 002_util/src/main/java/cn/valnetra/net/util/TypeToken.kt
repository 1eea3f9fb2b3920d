package cn.valnetra.net.util

/**
 * Both callbacks do nothing; T must be non-null.
 */
open class TypeToken<T : Any> : ApiRequestCallback<T>() {
  override fun onApiRequestSuccess(requestResult: T) {}

  override fun onApiRequestFail(failCause: String) {}
}
