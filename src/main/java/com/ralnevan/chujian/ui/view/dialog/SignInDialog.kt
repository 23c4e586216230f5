/*
 * Shows a cancellable dialog built from the sign-in layout, where either the close icon or the
 * bottom view cancels it. Construction inflates and attaches the layout, wires both views and
 * creates a Builder bound to the dialog. Callers use that Builder to attach a callback and a
 * cancel listener, then show it.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.ralnevan.chujian.R
import org.jetbrains.anko.sdk27.coroutines.onClick

class SignInDialog(context: Context, themeResId: Int = R.style.ActionSheetDialogStyle) :
        Dialog(context, themeResId) {

    lateinit var builder: SignInDialog.Builder

    lateinit var layout: View

    /**
     * Starts as a no-op lambda so it is never null; setCallback replaces it.
     */
    private var callback: ((Int) -> Unit) = {}

    init {
        init()
    }

    class Builder(var context: Context, private val dialog: SignInDialog) {

        fun setCallback(callback: ((Int) -> Unit)): Builder {
            dialog.callback = callback
            return this
        }

        /**
         * A listener set here also fires when the close icon or bottom view calls cancel().
         */
        fun setOnCancelListener(listener: DialogInterface.OnCancelListener): Builder {
            dialog.setOnCancelListener(listener)
            return this
        }

        fun show() {
            dialog.apply {
                setCancelable(true)
                setCanceledOnTouchOutside(true)
                // Any exception thrown by show() is printed and swallowed, so a failed show leaves
                // the caller running.
                try {
                    show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

    }

    private fun init() {
        val layoutInflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        layout = layoutInflater.inflate(R.layout.v_dialog_signin, null)

        addContentView(layout, WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT))

        setContentView(layout)

        findViewById<ImageView>(R.id.iv_cancel).onClick {
            cancel()
        }

        // A second tap target: tapping the bottom view closes the dialog the same way as the close
        // icon.
        findViewById<View>(R.id.v_bottom).onClick {
            cancel()
        }

        builder = SignInDialog.Builder(context, this)
    }

}
