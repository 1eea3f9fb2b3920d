/*
 * Wraps an AlertDialog.Builder, configured by a caller's lambda, in a DialogFragment that show
 * adds under a tag and dismiss later finds by that tag. onCreateDialog builds the dialog from the
 * stored builder and copies its cancelable flag to the fragment. An instance without a builder
 * dismisses itself in onCreate.
 */
package cn.valnetra.net.util.download.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

internal class MyDialog(private val builder: DialogBuilder? = null): DialogFragment() {

    class DialogBuilder(context: Context): AlertDialog.Builder(context) {
        /**
         * Mirrors setCancelable so that onCreateDialog can apply the value to the fragment.
         */
        var cancelable = true

        override fun setCancelable(cancelable: Boolean): AlertDialog.Builder? {
            this.cancelable = cancelable
            return super.setCancelable(cancelable)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 旋转屏幕或进程恢复时经无参构造重建，builder已丢失，直接关闭
        if (builder == null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = requireNotNull(builder)
        isCancelable = builder.cancelable
        return builder.create()
    }

    companion object {
        /**
         * Counter shared by all calls for generated tags, so the first two untagged calls get
         * DialogTag_0 and DialogTag_1.
         */
        private var count = 0

        fun show(context: Context, supportFragmentManager: FragmentManager, tag: String? = null, init: DialogBuilder.() -> Unit) {
            val dialogTag = tag ?: "DialogTag_${count++}"
            val builder = DialogBuilder(context).apply(init)
            val dialog = MyDialog(builder)
            supportFragmentManager.beginTransaction().add(dialog, dialogTag).commitAllowingStateLoss()
        }

        fun dismiss(fragmentManager: FragmentManager, tag: String) {
            val fragment = fragmentManager.findFragmentByTag(tag)
            // Acts only on a MyDialog; another fragment type or no match under the tag is ignored.
            if (fragment is MyDialog) {
                fragment.dismissAllowingStateLoss()
            }
        }
    }
}
