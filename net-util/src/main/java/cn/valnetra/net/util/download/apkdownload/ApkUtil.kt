/*
 * Launches the system installer for a downloaded APK, using a content URI on Android N and later
 * and a file URI before that.
 */
package cn.valnetra.net.util.download.apkdownload

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresPermission
import androidx.core.content.FileProvider
import java.io.File
import timber.log.Timber

object ApkUtil {

    /**
     * 安装apk
     *
     * @param apkPath 需要安装的apk文件的路径
     */
    @SuppressLint("InlinedApi")
    @RequiresPermission(Manifest.permission.REQUEST_INSTALL_PACKAGES)
    fun install(context: Context, apkPath: String) {
        try {
            val apkFile = File(apkPath)
            val intent = Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // From API 24 a file URI handed to another app throws, so FileProvider is used; its
            // authority must match the manifest declaration.
            val apkUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //添加这一句表示对目标应用临时授权该Uri所代表的文件
                FileProvider.getUriForFile(context, "${context.packageName}.NetUtilFileProvider", apkFile)
                        .also { intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            } else {
                Uri.fromFile(apkFile)
            }
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            context.startActivity(intent)
        } catch (e: Exception) {
            Timber.w(e, "请求安装apk时出现异常")
        }
    }
}
