package cn.valnetra.net.util

/**
 * The expected response envelope. Fields missing from the JSON stay null, and processResponse
 * never reads code.
 */
open class RequestResult<T> {
  var success: Boolean? = null
  var msg: String? = null
  var code: String? = null
  var obj: T? = null

  override fun toString(): String {
    return "RequestResult(success=$success, msg=$msg, code=$code, obj=$obj)"
  }
}
