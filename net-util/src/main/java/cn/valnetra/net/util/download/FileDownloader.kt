package cn.valnetra.net.util.download

import android.content.Context
import android.os.Environment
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
    private val fileSaveDir: File?,
    private val saveFileName: String? = null//默认使用 download url 中的
) : RangeDownloadCallback {

    private var context: Context? = null

    /**
     * 文件保存到 context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
     */
    constructor(
        context: Context,
        downloadUrl: String,
        callback: DownloadCallback,
        rangeCount: Int = 5,
        fileName: String,
        saveFileName: String? = null
    ) : this(downloadUrl, callback, rangeCount, fileName, null, saveFileName) {
        this.context = context
    }

    private var okHttpClient: OkHttpClient =
        Nice.defaultOkHttpClient.newBuilder().connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build()
    /**
     * 主线程Handler，用于UI更新和回调
     * Every user callback is delivered on the main thread.
     */
    internal val uiHandler = Handler(Looper.getMainLooper())
    /**
     * 为每个range新建一个下载器负责下载
     */
    private val rangeLoaderList = ArrayList<RangeDownloader>()

    var isDownloading = false
    /**
     * 文件大小
     */
    private var fileSize = 0L
    /**
     * 下载完成以后得到的文件
     */
    private lateinit var destFile: File

    //临时文件，用于存放已经下载的文件数据大小
    private lateinit var tempFile: File

    /**
     * 总共下载的文件的长度
     */
    private var totalDownloadSize = 0L

    //用于计算下载速度
    /**
     * 上次更新下载进度时已下载的大小和时间
     */
    private var startSize = 0L
    private var startTime = 0L
    /**
     * 下载速度
     */
    private var downloadSpeed = 0L

    /**停止下载*/
    @Synchronized
    fun stopDownload() {
        isDownloading = false
        rangeLoaderList.forEach {
            it.stopDownloadRange()
        }
        // Ranges are stopped before the list is cleared, so none keeps running untracked.
        rangeLoaderList.clear()
    }

    /**
     * 开始下载
     */
    fun startDownload() {
        if (!isUrlValid()) return
        val fileSaveDir = fileSaveDir ?: context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (fileSaveDir == null) {
            uiHandler.post { callback.onDownloadFail("无法访问SD卡，请检查SD卡是否存正常") }
            return
        }
        // Only the text after the last '/' is used, so any query string becomes part of the name.
        // Without saveFileName, the name is everything after the last slash. For example,
        // ".../a/b.apk" gives "b.apk".
        val fileSaveName = saveFileName ?: downloadUrl.substring(
                downloadUrl.lastIndexOf("/") + 1
            )
        destFile = File(fileSaveDir, fileSaveName)
        tempFile = File(fileSaveDir, "$fileSaveName.temp")
        uiHandler.post {
            callback.onPreDownload(fileName)
        }

        // 获取到被下载文件的大小，然后创建一个同等大小的文件，然后开始分段下载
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
                // Without range support only one range is used, and the temp file is reset to a
                // single zero Long. Any earlier multi-range progress is discarded.
                this.rangeCount = 1
                // 写入中转文件，单线程只有一个range
                // A missing temp file is left missing, so a finished file is still found below;
                // directDownload then creates it with a single zero.
                if (tempFile.exists()) {
                    try {
                        RandomAccessFile(tempFile, "rw").use {
                            it.writeLong(0)//单线程只记录一个下载进度
                        }
                    } catch (e: IOException) {
                        Timber.e(e, "下载文件失败，读写文件时出现异常")
                        onFail("下载文件失败，读写文件时出现异常，${e::class.java.simpleName}: ${e.message}")
                        return@getFileInfoOnServer
                    }
                }
            }
            // 只有在目标文件存在，并且目标文件的大小和文件服务器上的文件一样大，中转文件不存在了，才认定文件已经下载完毕
            //检查本地文件是否存在
            if (destFile.exists()) {
                //如果存在需要判断文件下载完整性
                if (destFile.length() == fileSize) {
                    //大小一致且临时文件不存在，说明已经下载完成
                    // The file counts as finished only if it exists, its size matches the server,
                    // and the temp file is gone. A leftover temp file means a download was
                    // interrupted.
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
        // This requires a previous startDownload, which initialises destFile, tempFile and
        // fileSize.
        if (!isUrlValid()) return
        //删除已下载的文件和临时文件
        if (destFile.exists()) destFile.delete()
        if (tempFile.exists()) tempFile.delete()
        // 之前没有获取到文件大小，重新获取后再下载
        if (fileSize <= 0) return startDownload()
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

    /**
     * 直接下载，已有的下载进度会从中转文件中恢复
     */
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
                // 创建一个与要下载的服务器上的文件相同大小的文件
                RandomAccessFile(destFile, "rw").use {
                    it.setLength(fileSize)
                }
            } else {
                // A length mismatch makes the old progress records meaningless, so both files are
                // dropped and dest is rebuilt at the server size.
                // A size mismatch makes the stored progress meaningless. Both files are recreated
                // from scratch.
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
                // 写入中转文件，为每个range存储一个Long类型的下载进度
                RandomAccessFile(tempFile, "rw").use {
                    for (i in 0 until rangeCount) {
                        // The temp file holds one 8-byte Long of progress per range, in range
                        // order. Its layout therefore depends on rangeCount staying the same
                        // between runs.
                        it.writeLong(0)
                    }
                }
            }
            //获取已经下载的总大小
            // 获取已经下载的对应range的进度
            RandomAccessFile(tempFile, "rw").use {
                var totalDownload = 0L
                for (i in 0 until rangeCount) {
                    totalDownload += it.readLong()
                    // This ends up equal to the bytes already saved on disk, so the first speed
                    // sample counts only new bytes.
                    // startSize starts at the restored amount, so the first speed sample counts
                    // only bytes downloaded in this session.
                    startSize = totalDownload
                }
                // totalDownloadSize was reset to 0 above, so this call makes resumed bytes count
                // toward progress. It must come after that reset.
                onLoading(totalDownload)
            }
            //concurrent download
            // 根据range数量计算每个range的size大小
            val rangeSize: Long = (fileSize + rangeCount - 1) / rangeCount
            // rangeSize is rounded up. For example, fileSize 1003 with 5 ranges gives 201 per
            // range. endRangeSize stays 0 except for the last range when the division leaves a
            // remainder.
            var endRangeSize = 0L
            Timber.e("文件大小为：$fileSize, 平均rangeSize为：$rangeSize")
            // This is the same lock as stopDownload and onLoading. A stop can't interleave with
            // creating ranges, and range callbacks wait until every range is registered.
            // 下载每段范围的文件
            synchronized(this) {
                for (rangeIndex in 0 until rangeCount) {
                    // rangeSize is rounded up, so the last range takes whatever is left. For
                    // example, fileSize 10 and rangeCount 3 give ranges of 4, 4 and 2. When the
                    // size divides evenly, endRangeSize stays 0.
                    // 如果最后一块不能被rangeCount整除的话，那么最后一块不满rangeSize的长度，那么最后一块的大小为endRangeSize
                    if (fileSize % rangeCount > 0 && rangeIndex == rangeCount - 1) {
                        // With the numbers above this is 1003 - 201 * 4 = 199.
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
            // After any I/O error both files are removed, so the next start allocates them again.
            if (destFile.exists()) destFile.delete()
            if (tempFile.exists()) tempFile.delete()
            Timber.e(e, "下载文件失败，读写文件时出现异常")
            onFail("下载文件失败，读写文件时出现异常，${e::class.java.simpleName}: ${e.message}")
        }
    }

    /**
     * 首先第一步,建立网络连接,获取网络下载源文件的大小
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
                response.use {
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
                    // 服务器返回Accept-Ranges: bytes时支持分段下载
                    val isSupportRange = response.header("Accept-Ranges") == "bytes"
                    uiHandler.post {
                        infoCallback.invoke(true, "获取文件信息成功", fileSize, isSupportRange)
                    }
                }
            }
        })
    }

    /**
     * 其中一个range发生更新
     * 可能多个线程同时调用，因此需要同步
     */
    @Synchronized
    override fun onLoading(addedSize: Long) {
        // addedSize is added as an increment. The restored total from directDownload arrives
        // the same way, and totalDownloadSize is reset to 0 before it is added.
        totalDownloadSize += addedSize
        if (System.currentTimeMillis() - startTime >= 100) {
            //每 100ms 回调一次
            val interval = System.currentTimeMillis() - startTime
            startTime = System.currentTimeMillis()
            // The bytes gained since the last report are divided by the time that has passed, at
            // least 100 ms, to get bytes per second. For example, 40,000 new bytes reported
            // 100 ms later becomes 400,000 per second.
            downloadSpeed = (totalDownloadSize - startSize) * 1000 / interval//按实际间隔换算成每秒
            startSize = totalDownloadSize//作为下次计算速度的起点
            uiHandler.post {
                callback.onLoading(totalDownloadSize, downloadSpeed)
            }
        }
        // 判断是否下载完成
        // Reaching exactly fileSize completes the download. Going past it is treated as
        // corruption, and both files are deleted.
        if (totalDownloadSize <= fileSize) {
            if (totalDownloadSize == fileSize) {//当前正在下载的文件已经下载完成
                // 下载完成了，删除中转文件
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
        // A total larger than fileSize makes the written data unusable, so both files are
        // dropped before reporting the failure.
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
