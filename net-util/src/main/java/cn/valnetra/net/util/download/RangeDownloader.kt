/*
 * Downloads one byte range of a file with an HTTP Range request and writes it in place into
 * destFile, so each range can be filled on its own. Progress for each range is kept as a Long at
 * offset rangeIndex*8 in a side file named destFile plus .temp. startDownloadRange reads that
 * progress, resumes from it and enqueues the call. OkHttp then calls onResponse or onFailure,
 * which report through the callback.
 */
package cn.valnetra.net.util.download

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.net.SocketTimeoutException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import timber.log.Timber

/**
 * 分段下载器
 */
class RangeDownloader(
    private val okHttpClient: OkHttpClient,
    private val downloadUrl: String,
    private val destFile: File,
    private val rangeIndex: Int,
    private val rangeSize: Long,
    private val endRangeSize: Long,
    private var callback: RangeDownloadCallback?
) : Callback {

    /**
     * Shared progress file; each range reads and writes only its own 8-byte slot.
     */
    private val tempFile = File(destFile.absoluteFile.toString() + ".temp")
    /**
     * Bytes of this range already written. It is loaded from the temp slot and advanced as chunks
     * are written.
     */
    private var downloadedSize: Long = 0
    /**
     * Absolute file offset where this request starts; set in startDownloadRange and used by
     * inputStreamToFile to seek.
     */
    private var rangeStart: Long = 0
    /**
     * Volatile because stopDownloadRange may run on a different thread from the OkHttp callback
     * that reads it.
     */
    @Volatile
    private var stopDownload = false//下载标记，为true时停止下载

    fun stopDownloadRange() {
        stopDownload = true
        // Clearing the callback silences any later onLoading or onFail from a call still in
        // flight.
        callback = null
    }

    fun startDownloadRange() {
        try {
            stopDownload = false
            RandomAccessFile(tempFile, "rw").use { tempRaf ->
                tempRaf.seek(rangeIndex * 8L)
                // The slot must already hold a Long; a shorter temp file makes readLong throw and
                // lands in the catch below.
                downloadedSize = tempRaf.readLong()

                if (isDownloadComplete()) {
                    Timber.d("此Range $rangeIndex 已经下载完成")
                    return
                }
                rangeStart = rangeIndex * rangeSize + downloadedSize
                // A nonzero endRangeSize replaces rangeSize as this range's length. E.g. rangeSize
                // 1000, index 2, 300 done gives bytes 2300-2999; with endRangeSize 400 it gives
                // 2300-2399.
                val rangeEnd = rangeIndex * rangeSize + (if (endRangeSize == 0L) rangeSize else endRangeSize) - 1
                Timber.d("Range：" + rangeIndex + " 下载：" + rangeStart + " - " + rangeEnd)
                val request = Request.Builder()
                    .url(downloadUrl)
                    .header("Range", "bytes=$rangeStart-$rangeEnd")
                    .build()
                // Asynchronous: the result arrives later in onResponse or onFailure on an OkHttp
                // thread.
                okHttpClient.newCall(request).enqueue(this)
            }
        } catch (e: Exception) {
            // Any error while reading the progress deletes both files, so a later attempt starts
            // from scratch.
            if (destFile.exists()) {
                destFile.delete()
            }
            if (tempFile.exists()) {
                tempFile.delete()
            }
            Timber.w(e, "下载失败，读临时文件时出现异常, 下载url = $downloadUrl")
            callback?.onFail("下载失败，读取临时文件时出现异常: " + e.message)
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        // A SocketTimeoutException, or an InterruptedIOException whose message is exactly timeout,
        // gets the short timeout message; anything else includes the exception type.
        val failMsg: String =
            if (e is SocketTimeoutException || e is InterruptedIOException && "timeout" == e.message) {
                "下载文件超时"
            } else {
                "下载文件时出现异常，" + e.javaClass.simpleName + ": " + e.message
            }
        Timber.w(e, "下载文件时出现异常(还没开始读流), 下载url = $downloadUrl")
        callback?.onFail(failMsg)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every return path, including the early failures.
        response.use {
            if (!response.isSuccessful) {
                callback?.onFail(
                    "下载文件失败，响应码：" + (response.code)
                            + ", Range = " + call.request().header("Range")
                            + ", rangeIndex = " + rangeIndex
                            + ", rangeSize = " + rangeSize
                )
                return
            }

            // 获取本段内容大小
            val contentLength = response.body.contentLength()
            // Also rejects -1, which OkHttp returns when the length is unknown.
            if (contentLength <= 0) {
                callback?.onFail("下载文件失败，文件大小为：$contentLength")
                return
            }

            try {
                response.body.byteStream().use { inputStream ->
                    RandomAccessFile(destFile, "rw").use { dataFile ->
                        RandomAccessFile(tempFile, "rw").use { tempRaf ->
                            inputStreamToFile(inputStream, dataFile, tempRaf)
                        }
                    }
                }
            } catch (e: Exception) {
                Timber.w(e, "下载Range($rangeIndex)时读流出现异常, 下载url = $downloadUrl")
                callback?.onFail("网络不稳定，下载文件失败(" + e.message + ")")
            }
        }
    }

    private fun inputStreamToFile(inputStream: InputStream, dataFile: RandomAccessFile, tempRaf: RandomAccessFile) {
        // Writes go straight to this range's place in the file, after any bytes from earlier runs.
        dataFile.seek(rangeStart)
        val buffer = ByteArray(1024 * 8)
        var readSize: Int
        while ((inputStream.read(buffer).also { readSize = it }) != -1) {
            // Checked after the read, so the chunk just read is dropped. The saved count covers
            // only written bytes, and a restart resumes there.
            if (stopDownload) {
                break
            }
            dataFile.write(buffer, 0, readSize)
            downloadedSize += readSize
            // Saving the count after every chunk keeps the slot in step with the data for
            // resuming.
            tempRaf.seek(rangeIndex * 8L)
            tempRaf.writeLong(downloadedSize)
            // Reports the size of this chunk, not the running total.
            callback?.onLoading(readSize.toLong())
        }
        if (isDownloadComplete()) {
            Timber.d("Range：$rangeIndex 下载完成，下载大小：$downloadedSize")
        } else {
            Timber.d("Range：" + rangeIndex
                    + " 下载未完成，已退出下载，rangeSize = " + (if (endRangeSize == 0L) rangeSize else endRangeSize) + ", "
                    + "downloadSize = " + downloadedSize)
        }
    }

    /**
     * Compares with the range length, not an offset. A stopped or short stream leaves it false,
     * and only a log line records that, not onFail.
     */
    private fun isDownloadComplete(): Boolean {
        return if (endRangeSize > 0) {
            downloadedSize == endRangeSize
        } else {
            downloadedSize == rangeSize
        }
    }

}
