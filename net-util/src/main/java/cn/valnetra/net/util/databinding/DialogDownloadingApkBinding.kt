/*
 * Inflates the downloading dialog layout and returns its root LinearLayout with the eight child
 * views found by id, so callers reach the title, progress and speed texts, the progress bar and
 * the pause and cancel buttons without their own lookups.
 */
package cn.valnetra.net.util.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import cn.valnetra.net.util.R

/**
 * dialog_downloading_apk.xml 的绑定类，与 view binding 生成的一致
 */
class DialogDownloadingApkBinding private constructor(
    val root: LinearLayout,
    val tvTitle: TextView,
    val tvProgress: TextView,
    val tvDownloadSpeed: TextView,
    val pbProgress: ProgressBar,
    val viewPlaceholder: View,
    val llButton: LinearLayout,
    val btnPause: Button,
    val btnCancel: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogDownloadingApkBinding {
            // Inflating with attachToParent false makes inflate return the layout's own root
            // rather than parent, which is why the cast to LinearLayout holds; attaching is done
            // separately below.
            val root = inflater.inflate(R.layout.dialog_downloading_apk, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            // Each !! throws at inflate time if an id is missing from the layout.
            return DialogDownloadingApkBinding(
                root,
                root.findViewById<TextView>(R.id.tv_title)!!,
                root.findViewById<TextView>(R.id.tv_progress)!!,
                root.findViewById<TextView>(R.id.tv_download_speed)!!,
                root.findViewById<ProgressBar>(R.id.pb_progress)!!,
                root.findViewById<View>(R.id.view_placeholder)!!,
                root.findViewById<LinearLayout>(R.id.ll_button)!!,
                root.findViewById<Button>(R.id.btn_pause)!!,
                root.findViewById<Button>(R.id.btn_cancel)!!
            )
        }
    }
}
