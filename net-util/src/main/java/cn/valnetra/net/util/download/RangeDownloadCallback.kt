package cn.valnetra.net.util.download

/**
 * 分段下载监听
 */
interface RangeDownloadCallback {

    //正在下载的接口
    fun onLoading(addedSize: Long)

    //下载失败
    fun onFail(errorMsg: String)
}
