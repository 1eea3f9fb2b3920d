/*
 * Builds an ApkDownloadView at construction and passes it to each FileDownloader it creates, so
 * download events reach the dialogs. Pause, resume, re-download and the downloading check all
 * forward to the most recently created downloader; before startNewDownload they do nothing or
 * report false.
 */
package cn.valnetra.net.util.download.apkdownload

import androidx.appcompat.app.AppCompatActivity
import cn.valnetra.net.util.download.FileDownloader
import java.io.File
import timber.log.Timber

class ApkDownloadPresenter constructor(private val activity: AppCompatActivity,
                                       isForeDownload: Boolean,
                                       install: ((String) -> Unit)? = null) : ApkDownloadContract.Presenter {

    /**
     * The view receives this presenter, so its dialog buttons call back into pauseDownload and
     * resumeDownload here.
     */
    private var downloadView: ApkDownloadView = ApkDownloadView(activity, this, isForeDownload, install)
    private var fileDownloader: FileDownloader? = null

    /**
     * 改变下载View的UI
     */
    fun changeDownloadView(downloadView: ApkDownloadView) {
        // Only downloaders created after this call use the new view; one already built keeps the
        // view it was given.
        this.downloadView = downloadView
    }

    /**
     * 开始下载apk
     *
     * @param appPackageName apk的包名
     * @param appDownloadUrl apk下载的url地址
     * @param appVersionCode apk的版本号
     * @param apkSaveDir 存放下载apk的文件夹
     */
    override fun startNewDownload(appName: String,
                                  appDownloadUrl: String,
                                  appPackageName: String?,
                                  appVersionCode: String?,
                                  apkSaveDir: File) {
        Timber.d("开始下载apk：$appDownloadUrl")
        // 第三个参数使用默认值
        fileDownloader = FileDownloader(
                appDownloadUrl,
                downloadView,
                fileName = appName,
                fileSaveDir = apkSaveDir,
                saveFileName = "${appPackageName}_$appVersionCode.apk")
                .also {
                    it.startDownload()
                }
    }

    /**
     * 重新下载apk
     */
    override fun reDownload() {
        fileDownloader?.reDownload()
    }

    /**
     * 暂停下载apk
     */
    override fun pauseDownload() {
        fileDownloader?.stopDownload()
    }

    /**
     * 重新开始下载，断点续传
     */
    override fun resumeDownload() {
        fileDownloader?.startDownload()
    }

    /**
     * 是否正在下载
     */
    override fun isDownloading() = fileDownloader?.isDownloading ?: false
}
