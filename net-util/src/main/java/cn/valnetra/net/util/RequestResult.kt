package cn.valnetra.net.util

/**
 * The expected response envelope. Fields missing from the JSON stay null, and processResponse
 * never reads code.
 * Only this class can assign the fields other than responseCode, because their setters are
 * private.
 */
open class RequestResult<T> {
    var success: Boolean? = null
        private set
    var msg: String? = null
        private set
    var code: String? = null
        private set
    var responseCode: Int? = null
    var obj: T? = null
        private set

    /**
     * The output leaves out responseCode.
     */
    override fun toString(): String {
        return RequestResult::class.simpleName +
                "(success=${this.success}, msg=${this.msg}, code=${this.code}, obj=${this.obj})"
    }

}
