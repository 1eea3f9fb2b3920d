package cn.valnetra.net.util.download

/**
 * 文件下载监听
 */
interface DownloadCallback {

    //下载前，可展示loading
    fun onPreDownload(fileDisplayName: String)

    //开始下载接口
    fun onDownloadStart(fileDisplayName: String, fileSize: Long)

    //正在下载的接口
    fun onLoading(currentPosition: Long, speed: Long)

    //下载成功的接口
    fun onDownloadCompleted(fileSavedPath: String)

    //下载失败
    fun onDownloadFail(errorMsg: String)

    //下载成功的接口(文件已经下载完成)
    fun onDownloaded(filePath: String)
}
