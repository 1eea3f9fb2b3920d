/*
 * Turns download callbacks into UI: a progress dialog shown under a fixed fragment tag while
 * downloading, plus tip dialogs for an already-downloaded file, for completion and for failure.
 * The progress dialog's buttons call into the presenter, which pauses or resumes depending on
 * isDownloading. Dismissal always finds the progress dialog through the fragment manager by tag
 * rather than through the downloadDialog field. Installation goes through the optional install
 * lambda when one is given, otherwise through ApkUtil.install.
 */
package cn.valnetra.net.util.download.apkdownload

import android.annotation.SuppressLint
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import cn.valnetra.net.util.download.dialog.DownloadDialog
import cn.valnetra.net.util.download.dialog.MyDialog
import timber.log.Timber

class ApkDownloadView(private val activity: AppCompatActivity,
                      private val apkDownloadPresenter: ApkDownloadContract.Presenter,
                      private val isForceUpdate: Boolean,
                      private val install: ((String) -> Unit)? = null) : ApkDownloadContract.View {

    private var downloadDialog: DownloadDialog? = null
    /**
     * The same tag is used both to show the progress dialog and to find it again for dismissal.
     */
    private var downloadDialogTag = "downloadDialog"

    override fun onPreDownload(fileDisplayName: String) {
        // Dismisses any progress dialog still showing before a new one is shown under the same
        // tag.
        cancelDownloadDialog()
        downloadDialog = DownloadDialog(
                fileDisplayName,
                isForceUpdate,
                pauseButtonOnClickListener = View.OnClickListener {
                    // The label is set to the action the next click will take: after pausing it
                    // offers to start, after resuming it offers to pause.
                    if (apkDownloadPresenter.isDownloading()) {
                        apkDownloadPresenter.pauseDownload()
                        downloadDialog?.setButtonText("开始下载")
                    } else {
                        apkDownloadPresenter.resumeDownload()
                        downloadDialog?.setButtonText("暂停下载")
                    }
                },
                cancelButtonOnClickListener = View.OnClickListener {
                    // Cancel only pauses through the presenter before closing the dialog, leaving
                    // the downloader in place.
                    apkDownloadPresenter.pauseDownload()
                    cancelDownloadDialog()
                }).apply { show(this@ApkDownloadView.activity.supportFragmentManager, downloadDialogTag) }
    }

    @SuppressLint("MissingPermission")
    override fun onDownloaded(filePath: String) {
        cancelDownloadDialog()
        // Shown when the file already exists: the positive button starts over via reDownload, the
        // negative one installs the existing file.
        MyDialog.show(activity, supportFragmentManager = activity.supportFragmentManager, tag = "tipDialog") {
            setTitle("提示")
            setMessage("应用之前就下载好了，是否直接安装?")
            setPositiveButton("重新下载") { _, _ -> apkDownloadPresenter.reDownload() }
            setNegativeButton("直接安装") { _, _ ->
                if (install == null) {
                    ApkUtil.install(activity, filePath)
                } else {
                    install.invoke(filePath)
                }
            }
            setCancelable(false)
        }
    }

    override fun onDownloadStart(fileDisplayName: String, fileSize: Long) {
        // The total size becomes the dialog's maximum, so positions reported by onLoading are
        // measured against it.
        downloadDialog?.setMax(fileSize)
    }

    override fun onLoading(currentPosition: Long, speed: Long) {
        downloadDialog?.setProgress(currentPosition, speed)
    }

    @SuppressLint("MissingPermission")
    override fun onDownloadCompleted(fileSavedPath: String) {
        cancelDownloadDialog()
        // Without an install lambda the user confirms through a dialog; with one, installation is
        // handed off at once with no dialog.
        if (install == null) {
            MyDialog.show(activity, supportFragmentManager = activity.supportFragmentManager, tag = "tipDialog") {
                setTitle("提示")
                setMessage("下载完成!")
                setPositiveButton("安装") { _, _ -> ApkUtil.install(activity, fileSavedPath) }
                setCancelable(false)
            }
        } else {
            install.invoke(fileSavedPath)
        }
    }

    override fun onDownloadFail(errorMsg: String) {
        Timber.w(errorMsg)
        // The failure dialog is shown before the progress dialog is dismissed, and its button has
        // no action of its own.
        MyDialog.show(activity, supportFragmentManager = activity.supportFragmentManager, tag = "tipDialog") {
            setTitle("提示")
            setMessage(errorMsg)
            setPositiveButton("确定") { _, _ ->
            }
            setCancelable(false)
        }
        cancelDownloadDialog()
    }

    /**
     * 查找[downloadDialogTag]的DialogFragment，如果有就取消
     */
    private fun cancelDownloadDialog() {
        (activity.supportFragmentManager.findFragmentByTag(downloadDialogTag) as? DownloadDialog)?.let {
            // dismissAllowingStateLoss lets this run after the activity has saved its state, where
            // a plain dismiss would throw.
            it.dismissAllowingStateLoss()
        }
    }
}
