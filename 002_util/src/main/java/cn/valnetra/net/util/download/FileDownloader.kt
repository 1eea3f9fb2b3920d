package cn.valnetra.net.util.download

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

class FileDownloader constructor(
    private val context: Context,
    private var downloadUrl: String,
    private val callback: DownloadCallback,
    private var rangeCount: Int = 5,
    private val fileName: String,
    private val saveFileName: String? = null
) : RangeDownloadCallback {

    private var okHttpClient: OkHttpClient =
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS).build()

    /**
     * 主线程Handler，用于UI更新和回调
     */
    internal val uiHandler = Handler(Looper.getMainLooper())
    /**
     * 为每个range新建一个下载器负责下载
     */
    private val rangeLoaderList = arrayListOf<RangeDownloader>()
    var isDownloading = false
    /**
     * 文件大小
     */
    private var fileSize = 0L
    /**
     * 下载完成以后得到的文件
     */
    private lateinit var destFile: File
    /**
     * 下载过程中使用的临时中转文件
     */
    private lateinit var tempFile: File
    /**
     * 总共下载的文件的长度
     */
    private var totalDownloadSize = 0L
    /**
     * 下载速度
     */
    private var downloadSpeed = 0L

    /**
     * 上次更新下载进度时已下载的大小和时间
     */
    private var startSize = 0L
    private var startTime = 0L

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

        val fileSaveDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (fileSaveDir == null) {
            uiHandler.post { callback?.onDownloadFail("无法访问SD卡，请检查SD卡是否存正常") }
            return
        }

        // Without saveFileName, the name is everything after the last slash. For example,
        // ".../a/b.apk" gives "b.apk".
        val fileSaveName = saveFileName ?: downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1)
        destFile = File(fileSaveDir, fileSaveName)
        tempFile = File(fileSaveDir, "$fileSaveName.temp")

        uiHandler.post { callback?.onPreDownload(fileName) }
        // 获取到被下载文件的大小，然后创建一个同等大小的文件，然后开始分段下载
        getFileInfoOnServer(downloadUrl) { isSuccess: Boolean, failMsg: String, fileSize: Long, isSupportRange: Boolean ->
            if (!isSuccess) {
                Timber.w("获取文件信息失败：$failMsg")
                onFail(failMsg)
                return@getFileInfoOnServer
            }

            this.fileSize = fileSize
            if (!isSupportRange) {
                Timber.w("${downloadUrl}不支持断点续传，将使用单线程下载")
                // Without range support only one range is used, and the temp file is reset to a
                // single zero Long. Any earlier multi-range progress is discarded.
                rangeCount = 1
                // 写入中转文件，单线程只有一个range
                RandomAccessFile(tempFile, "rw").use { raf -> raf.writeLong(0) }
            }

            // 只有在目标文件存在，并且目标文件的大小和文件服务器上的文件一样大，中转文件不存在了，才认定文件已经下载完毕
            if (destFile.exists()) {
                if (destFile.length() != fileSize) {
                    // The file counts as finished only if it exists, its size matches the server,
                    // and the temp file is gone. A leftover temp file means a download was
                    // interrupted.
                    directDownload()
                } else if (tempFile.exists()) {
                    directDownload()
                } else {
                    uiHandler.post { callback?.onDownloaded(destFile.absolutePath) }
                }
            } else {
                directDownload()
            }
        }
    }

    /**
     * 重新下载
     */
    fun reDownload() {
        if (!isUrlValid()) return

        // This requires a previous startDownload, which initialises destFile, tempFile and
        // fileSize.
        if (destFile.exists()) destFile.delete()
        if (tempFile.exists()) tempFile.delete()
        uiHandler.post { callback?.onPreDownload(fileName) }
        directDownload()
    }

    private fun isUrlValid(): Boolean {
        Timber.i("fileDownloadUrl = $downloadUrl")
        if (downloadUrl.toHttpUrlOrNull() == null) {
            uiHandler.post { callback?.onDownloadFail("下载文件的url无效，url = $downloadUrl") }
            return false
        }
        return true
    }

    /**
     * 直接下载，已有的下载进度会从中转文件中恢复
     */
    private fun directDownload() {
        isDownloading = true
        rangeLoaderList.clear()
        totalDownloadSize = 0L
        startTime = System.currentTimeMillis()

        try {
            uiHandler.post { callback?.onDownloadStart(fileName, fileSize) }

            if (!destFile.exists()) {
                // 创建一个与要下载的服务器上的文件相同大小的文件
                RandomAccessFile(destFile, "rw").use { raf -> raf.setLength(fileSize) }
            } else {
                // A size mismatch makes the stored progress meaningless. Both files are recreated
                // from scratch.
                if (destFile.length() != fileSize) {
                    destFile.delete()
                    if (tempFile.exists()) {
                        tempFile.delete()
                    }
                    RandomAccessFile(destFile, "rw").use { raf -> raf.setLength(fileSize) }
                    Timber.e("文件大小不一样了，说明服务器上同名同版本的文件竟然上传了两个不一样的文件，删除重新下")
                }
            }

            if (!tempFile.exists()) {
                // 写入中转文件，为每个range存储一个Long类型的下载进度
                RandomAccessFile(tempFile, "rw").use { raf ->
                    for (i in 0 until rangeCount) {
                        // The temp file holds one 8-byte Long of progress per range, in range
                        // order. Its layout therefore depends on rangeCount staying the same
                        // between runs.
                        raf.writeLong(0)
                    }
                }
            }

            // 获取已经下载的对应range的进度
            RandomAccessFile(tempFile, "rw").use { raf ->
                var totalDownload = 0L
                for (i in 0 until rangeCount) {
                    totalDownload += raf.readLong()
                    // startSize starts at the restored amount, so the first speed sample counts
                    // only bytes downloaded in this session.
                    startSize = totalDownload
                }
                onLoading(totalDownload)
            }

            // 根据range数量计算每个range的size大小
            val rangeSize = (fileSize + rangeCount - 1) / rangeCount
            // rangeSize is rounded up. For example, fileSize 1003 with 5 ranges gives 201 per
            // range. endRangeSize stays 0 except for the last range when the division leaves a
            // remainder.
            var endRangeSize = 0L
            Timber.e("文件大小为：${fileSize}, 平均rangeSize为：$rangeSize")
            // 下载每段范围的文件
            for (index in 0 until rangeCount) {
                // 如果最后一块不能被rangeCount整除的话，那么最后一块不满rangeSize的长度，那么最后一块的大小为endRangeSize
                if (fileSize % rangeCount > 0L && index == rangeCount - 1) {
                    // With the numbers above this is 1003 - 201 * 4 = 199.
                    endRangeSize = (fileSize - rangeSize * (rangeCount - 1))
                    Timber.e("rangeIndex: $index 的size为: $endRangeSize")
                }
                RangeDownloader(okHttpClient, downloadUrl, destFile, index, rangeSize, endRangeSize, this)
                    .let {
                        it.startDownloadRange()
                        rangeLoaderList.add(it)
                    }
            }

        } catch (e: Exception) {
            // After any I/O error both files are removed, so the next start allocates them again.
            if (destFile.exists()) {
                destFile.delete()
            }
            if (tempFile.exists()) {
                tempFile.delete()
            }

            Timber.e(e, "下载文件失败，读写文件时出现异常")
            onFail("下载文件失败，读写文件时出现异常，${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * 首先第一步,建立网络连接,获取网络下载源文件的大小
     */
    private fun getFileInfoOnServer(
        downloadUrl: String,
        callback: (isSuccess: Boolean, failMsg: String, fileSize: Long, isSupportRange: Boolean) -> Unit
    ) {
        val request = Request.Builder()
            .url(downloadUrl)
            .build()
        // enqueue runs this callback on an OkHttp thread, so the file work in directDownload
        // happens off the main thread. Listener calls are posted to uiHandler.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(false, "获取文件信息失败，url = $downloadUrl, ${e.javaClass.simpleName}: ${e.message}", 0L, false)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        callback(false, "获取文件信息失败，url = $downloadUrl, code = ${it.code}", 0L, false)
                        return
                    }
                    // This is -1 when the server does not report a length.
                    val fileSize = it.body?.contentLength() ?: -1L
                    // 服务器返回Accept-Ranges: bytes时支持分段下载
                    val isSupportRange = it.header("Accept-Ranges") == "bytes"
                    callback(true, "", fileSize, isSupportRange)
                }
            }
        })
    }

    /**
     * 其中一个range发生更新
     */
    @Synchronized
    override fun onLoading(currentPosition: Long) {
        // currentPosition is added as an increment. The restored total from directDownload arrives
        // the same way, and totalDownloadSize is reset to 0 before it is added.
        totalDownloadSize += currentPosition
        if (System.currentTimeMillis() - startTime >= 100) {
            startTime = System.currentTimeMillis()
            // The interval is at least 100 ms, so multiplying the bytes gained since the last
            // report by 10 gives roughly bytes per second. For example, 40,000 new bytes reported
            // 100 ms later becomes 400,000 per second.
            downloadSpeed = (totalDownloadSize - startSize) * 10
            startSize = totalDownloadSize
            uiHandler.post { callback?.onLoading(totalDownloadSize, downloadSpeed) }
        }

        // 判断是否下载完成
        if (totalDownloadSize <= fileSize) {
            // 下载完成了，删除中转文件
            if (totalDownloadSize == fileSize) {
                Timber.i("整个文件下载完成：${destFile.absolutePath}")
                uiHandler.post { callback?.onDownloadCompleted(destFile.absolutePath) }
                isDownloading = false
                if (tempFile.exists()) tempFile.delete()
            }
        } else {
            // A total larger than fileSize makes the written data unusable, so both files are
            // dropped before reporting the failure.
            if (destFile.exists()) {
                destFile.delete()
            }
            if (tempFile.exists()) {
                tempFile.delete()
            }
            Timber.e("下载异常，总下载大小竟然超过了文件大小：totalDownloadSize = $totalDownloadSize, fileSize = $fileSize")
            onFail("下载异常：totalDownloadSize = $totalDownloadSize, fileSize = $fileSize")
        }
    }

    override fun onFail(errorMsg: String) {
        stopDownload()
        uiHandler.post { callback?.onDownloadFail(errorMsg) }
    }
}
