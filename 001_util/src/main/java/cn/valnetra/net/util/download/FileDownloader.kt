package cn.valnetra.net.util.download

import android.os.Handler
import android.os.Looper
import cn.valnetra.net.util.Nice
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

/**
 * 多线程文件断点下载
 */
class FileDownloader(
    private var downloadUrl: String,
    private val callback: DownloadCallback,
    private var rangeCount: Int = 5,
    private val fileName: String,
    private val fileSaveDir: File,
    private val saveFileName: String? = null//默认使用 download url 中的
) : RangeDownloadCallback {

    private var okHttpClient: OkHttpClient =
        Nice.defaultOkHttpClient.newBuilder().connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build()
    /**
     * Every user callback is delivered on the main thread.
     */
    internal val uiHandler = Handler(Looper.getMainLooper())
    private val rangeLoaderList = ArrayList<RangeDownloader>()

    var isDownloading = false
    //文件下载大小
    private var fileSize = 0L
    //最终目的地文件
    private lateinit var destFile: File

    //临时文件，用于存放已经下载的文件数据大小
    private lateinit var tempFile: File

    //当前文件已下载的总大小
    private var totalDownloadSize = 0L

    //用于计算下载速度
    private var startSize = 0L
    private var startTime = 0L
    private var downloadSpeed = 0L

    /**停止下载*/
    @Synchronized
    fun stopDownload() {
        isDownloading = false
        rangeLoaderList.forEach {
            it.stopDownloadRange()
        }
        rangeLoaderList.clear()
    }

    /**初始化下载*/
    fun startDownload() {
        if (!isUrlValid()) return
        // Only the text after the last '/' is used, so any query string becomes part of the name.
        val fileSaveName = saveFileName ?: downloadUrl.substring(
                downloadUrl.lastIndexOf("/") + 1
            )
        destFile = File(fileSaveDir, fileSaveName)
        tempFile = File(fileSaveDir, "$fileSaveName.temp")
        uiHandler.post {
            callback.onPreDownload(fileName)
        }

        // The callback is posted through uiHandler, so this block and the file setup in
        // directDownload run on the main thread.
        getFileInfoOnServer(downloadUrl) { isSuccess: Boolean, failMsg: String, fileSize: Long, isSupportRange: Boolean ->
            if (!isSuccess) {
                Timber.w("获取文件信息失败：$failMsg")
                onFail(failMsg)
                return@getFileInfoOnServer
            }
            this.fileSize = fileSize
            // rangeCount has to become 1 before directDownload reads tempFile. This rewrites
            // tempFile to hold a single 0 progress value, so a single-thread download always
            // starts from zero.
            if (!isSupportRange) {//文件服务器不支持多线程下载
                Timber.w("$downloadUrl 不支持断点续传，将使用单线程下载")
                this.rangeCount = 1
                RandomAccessFile(tempFile, "rw").use {
                    it.writeLong(0)//单线程只记录一个下载进度
                }
            }
            //检查本地文件是否存在
            if (destFile.exists()) {
                //如果存在需要判断文件下载完整性
                if (destFile.length() == fileSize) {
                    //大小一致且临时文件不存在，说明已经下载完成
                    if (!tempFile.exists()) {
                        uiHandler.post {
                            callback.onDownloaded(destFile.absolutePath)
                        }
                    } else {
                        directDownload()
                    }
                } else {
                    directDownload()
                }
            } else {
                directDownload()
            }
        }
    }

    /**删除已有文件后重新下载*/
    fun reDownload() {
        // destFile and tempFile are lateinit, so startDownload must have run first.
        if (!isUrlValid()) return
        //删除已下载的文件和临时文件
        if (destFile.exists()) destFile.delete()
        if (tempFile.exists()) tempFile.delete()
        uiHandler.post {
            callback.onPreDownload(fileName)
        }
        directDownload()
    }

    /**检查下载的文件url是否有效*/
    private fun isUrlValid(): Boolean {
        Timber.i("fileDownloadUrl = $downloadUrl")
        val fileDownloadUrl = downloadUrl.toHttpUrlOrNull()
        if (fileDownloadUrl == null) {
            uiHandler.post {
                callback.onDownloadFail("下载文件的url无效，url = $downloadUrl")
            }
            return false
        }
        return true
    }

    /**直接进行下载*/
    private fun directDownload() {
        //开始下载
        isDownloading = true
        rangeLoaderList.clear()
        totalDownloadSize = 0
        startTime = System.currentTimeMillis()
        try {
            uiHandler.post {
                callback.onDownloadStart(fileName, fileSize)
            }
            //创建本地文件，并设置为服务器文件的大小
            if (!destFile.exists()) {
                RandomAccessFile(destFile, "rw").use {
                    it.setLength(fileSize)
                }
            } else {
                // A length mismatch makes the old progress records meaningless, so both files are
                // dropped and dest is rebuilt at the server size.
                if (destFile.length() != fileSize) {
                    destFile.delete()
                    if (tempFile.exists()) tempFile.delete()
                    RandomAccessFile(destFile, "rw").use {
                        it.setLength(fileSize)
                    }
                    Timber.e("文件大小不一样了，说明服务器上同名同版本的文件竟然上传了两个不一样的文件，删除重新下")
                }
            }
            //初始化下载进度记录文件
            if (!tempFile.exists()) {
                RandomAccessFile(tempFile, "rw").use {
                    for (i in 0 until rangeCount) {
                        it.writeLong(0)
                    }
                }
            }
            //获取已经下载的总大小
            RandomAccessFile(tempFile, "rw").use {
                var totalDownload = 0L
                for (i in 0 until rangeCount) {
                    totalDownload += it.readLong()
                    // This ends up equal to the bytes already saved on disk, so the first speed
                    // sample counts only new bytes.
                    startSize = totalDownload
                }
                // totalDownloadSize was reset to 0 above, so this call makes resumed bytes count
                // toward progress. It must come after that reset.
                onLoading(totalDownload)
            }
            //concurrent download
            val rangeSize: Long = (fileSize + rangeCount - 1) / rangeCount
            var endRangeSize = 0L
            Timber.e("文件大小为：$fileSize, 平均rangeSize为：$rangeSize")
            // This is the same lock as stopDownload and onLoading. A stop can't interleave with
            // creating ranges, and range callbacks wait until every range is registered.
            synchronized(this) {
                for (rangeIndex in 0 until rangeCount) {
                    // rangeSize is rounded up, so the last range takes whatever is left. For
                    // example, fileSize 10 and rangeCount 3 give ranges of 4, 4 and 2. When the
                    // size divides evenly, endRangeSize stays 0.
                    if (fileSize % rangeCount > 0 && rangeIndex == rangeCount - 1) {
                        //算出平均分后剩余的单独处理
                        endRangeSize = fileSize - rangeSize * (rangeCount - 1)
                        Timber.e("rangeIndex: $rangeIndex 的size为: $endRangeSize")
                    }
                    val downloader = RangeDownloader(
                        okHttpClient,
                        downloadUrl,
                        destFile,
                        rangeIndex,
                        rangeSize,
                        endRangeSize,
                        this
                    )
                    downloader.startDownloadRange()
                    rangeLoaderList.add(downloader)
                }
            }
        } catch (e: Exception) {
            // Partial files are removed, so the next start begins from scratch.
            if (destFile.exists()) destFile.delete()
            if (tempFile.exists()) tempFile.delete()
            Timber.e(e, "下载文件失败，读写文件时出现异常")
            onFail("下载文件失败，读写文件时出现异常，${e::class.java.simpleName}: ${e.message}")
        }
    }

    /**
     * 获取服务器上文件的大小及是否支持断点续传
     * @param [downloadUrl] 文件地址
     * @param [infoCallback] 在主线程返回是否成功、失败信息、文件大小和是否支持断点续传，失败时文件大小为 0
     */
    private fun getFileInfoOnServer(
        downloadUrl: String,
        infoCallback: (isSuccess: Boolean, failMsg: String, fileSize: Long, isSupportRange: Boolean) -> Unit
    ) {
        val request = Request.Builder().url(downloadUrl).build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val failMsg = if (e is SocketTimeoutException) "网络不稳定，获取文件大小超时" else "获取文件大小时出现异常: ${e.message}"
                Timber.w(e, "获取文件大小时出现异常，文件url = $downloadUrl")
                uiHandler.post {
                    infoCallback.invoke(false, failMsg, 0, false)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    uiHandler.post {
                        infoCallback.invoke(false, "获取文件大小失败，响应码：${response.code}", 0, false)
                    }
                    return
                }
                // contentLength() is -1 when the length is unknown, which is rejected just below.
                val fileSize = response.body!!.contentLength()
                if (fileSize <= 0) {
                    uiHandler.post {
                        infoCallback.invoke(false, "获取文件大小失败，文件大小为：${fileSize}", 0, false)
                    }
                    return
                }
                val isSupportRange = response.header("Accept-Ranges") == "bytes"
                uiHandler.post {
                    infoCallback.invoke(true, "获取文件信息成功", fileSize, isSupportRange)
                }
            }
        })
    }

    /**可能多个线程同时调用，因此需要同步*/
    @Synchronized
    override fun onLoading(currentPosition: Long) {
        // currentPosition is added as an increment, not an absolute position.
        totalDownloadSize += currentPosition
        if (System.currentTimeMillis() - startTime >= 100) {
            //每 100ms 回调一次
            startTime = System.currentTimeMillis()
            // The byte delta for the interval is scaled by 10 to get a per-second figure. For
            // example, 50000 bytes gives 500000.
            downloadSpeed = (totalDownloadSize - startSize) * 10//每 100ms 乘上 10 表示每秒
            startSize = totalDownloadSize//作为下次计算速度的起点
            uiHandler.post {
                callback.onLoading(totalDownloadSize, downloadSpeed)
            }
        }
        // Reaching exactly fileSize completes the download. Going past it is treated as
        // corruption, and both files are deleted.
        if (totalDownloadSize <= fileSize) {
            if (totalDownloadSize == fileSize) {//当前正在下载的文件已经下载完成
                Timber.i("整个文件下载完成：${destFile.absolutePath}")
                uiHandler.post {
                    callback.onDownloadCompleted(destFile.absolutePath)
                }
                isDownloading = false
                // 删除临时文件
                if (tempFile.exists()) tempFile.delete()
            }
            return
        }
        //否则下载异常
        if (destFile.exists()) destFile.delete()
        if (tempFile.exists()) tempFile.delete()
        Timber.e("下载异常，总下载大小竟然超过了文件大小：totalDownloadSize = $totalDownloadSize, fileSize = $fileSize")
        onFail("下载异常：totalDownloadSize = $totalDownloadSize, fileSize = $fileSize")
    }

    /**
     * stopDownload is synchronized and clears rangeLoaderList, so failing twice is harmless.
     */
    override fun onFail(errorMsg: String) {
        stopDownload()
        uiHandler.post {
            callback.onDownloadFail(errorMsg)
        }
    }

}
