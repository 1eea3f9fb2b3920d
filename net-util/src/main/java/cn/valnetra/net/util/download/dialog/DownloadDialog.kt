/*
 * Shows a non-cancelable dialog for an app download, with a title naming the app, a progress bar,
 * a size readout and a speed readout. Pause and cancel buttons are hidden for a forced update.
 * setMax may be called before the view exists: the value is held in max and applied in
 * onCreateDialog, which then sets init. After that, setMax and setProgress write straight to the
 * bound views. A dialog rebuilt from saved state dismisses itself in onCreate.
 */
package cn.valnetra.net.util.download.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import cn.valnetra.net.util.databinding.DialogDownloadingApkBinding

internal class DownloadDialog(
    private val appName: String,
    private val isForceUpdate: Boolean,
    private val pauseButtonOnClickListener: View.OnClickListener,
    private val cancelButtonOnClickListener: View.OnClickListener,
): DialogFragment() {
    // 旋转屏幕或进程恢复时由FragmentManager经无参构造重建，见onCreate
    constructor() : this("", false, View.OnClickListener {}, View.OnClickListener {})

    private lateinit var binding: DialogDownloadingApkBinding
    /**
     * Formatted total size, reused as the right half of the progress text on every setProgress
     * call.
     */
    private var fileSize: String? = null
    /**
     * -1 means no total has been stored yet; onCreateDialog only applies a stored value above
     * zero.
     */
    private var max: Long = -1
    /**
     * Becomes true at the end of onCreateDialog; until then binding is not inflated, so setMax
     * stores its value and setProgress drops updates.
     */
    private var init = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 重建后的对话框没有按钮回调，也不再收到进度，直接关闭
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // 外部点击也不消失
        isCancelable = false
        binding = DialogDownloadingApkBinding.inflate(LayoutInflater.from(context), null, false)
        binding.run {
            tvTitle.text = "正在下载${appName}"
            tvProgress.text = "0KB/0MB"
            tvDownloadSpeed.text = "0k/s"
            // For a forced update the placeholder takes the place of the button row, leaving no
            // way to pause or cancel.
            viewPlaceholder.isVisible = isForceUpdate
            llButton.isGone = isForceUpdate
            btnPause.setOnClickListener(pauseButtonOnClickListener)
            btnCancel.setOnClickListener(cancelButtonOnClickListener)
        }
        val dialog = AlertDialog.Builder(requireContext())
            .setView(binding.root)
            .create()
        // Applies a total that setMax stored before the view existed, the same way setMax would
        // have once init was set.
        if (max > 0) {
            binding.pbProgress.max = max.toInt()
            fileSize = Formatter.formatFileSize(context, max)
            binding.tvProgress.text = "0KB/${fileSize}"
        }
        init = true
        return dialog
    }

    fun setButtonText(text: CharSequence) {
        binding.btnPause.text = text
    }

    @SuppressLint("SetTextI18n")
    fun setMax(max: Long) {
        if (init) {
            binding.pbProgress.max = max.toInt()
            fileSize = Formatter.formatFileSize(context, max)
            binding.tvProgress.text = "0KB/${fileSize}"
        } else {
            // 对话框还未创建，先记下，创建时再设置
            this.max = max
        }
    }

    @SuppressLint("SetTextI18n")
    fun setProgress(progress: Long, speed: Long) {
        if (init) {
            // Uses the same Long-to-Int conversion as setMax, so progress and max stay in one unit
            // on the bar.
            binding.pbProgress.progress = progress.toInt()
            binding.tvProgress.text = "${Formatter.formatFileSize(context, progress)}/${fileSize}"
            binding.tvDownloadSpeed.text ="${Formatter.formatFileSize(context, speed)}/s"
        }
    }
}
