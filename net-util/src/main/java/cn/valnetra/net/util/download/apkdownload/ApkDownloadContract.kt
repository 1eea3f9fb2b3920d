package cn.valnetra.net.util.download.apkdownload

import cn.valnetra.net.util.download.DownloadCallback
import java.io.File

interface ApkDownloadContract {
    interface View : DownloadCallback

    interface Presenter {
        /**
         * @param appName 文件名
         * @param appPackageName 包名
         * @param appDownloadUrl 文件下载的url
         * @param appVersionCode 版本码
         * @param apkSaveDir apk文件保存的目录
         */
        fun startNewDownload(appName: String,
                             appDownloadUrl: String,
                             appPackageName: String?,
                             appVersionCode: String?,
                             apkSaveDir: File)

        fun reDownload()

        fun pauseDownload()

        /**
         * 重新开始下载，断点续传
         */
        fun resumeDownload()

        fun isDownloading(): Boolean
    }
}
