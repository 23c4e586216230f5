/*
 * Shows a dialog with the text of the protocol.txt asset and reports the user's answer through a
 * Boolean callback. Building the dialog inflates the layout, wires both buttons, then creates the
 * Builder. Callers set the callback on that Builder and call its show(). The left button sends
 * false and the right button sends true, and each then cancels the dialog.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.hm.library.util.FileUtil
import com.ralnevan.chujian.R

import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * 本地资料协议 对话框
 */
class ProtocolDialog(context: Context, themeResId: Int = R.style.ActionSheetDialogStyle) : Dialog(context, themeResId) {

    lateinit var layout: View
    lateinit var builder: Builder

    init {
        init()
    }

    private fun init() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layout = inflater.inflate(R.layout.v_dialog_protocal, null)
        addContentView(layout, WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT))
        setContentView(layout)
        initUI()
        // The click handlers read builder only when a button is tapped, so assigning it after
        // initUI still gives them this Builder.
        builder = Builder(context, this)
    }


    private fun initUI() {
        val strTxt = FileUtil.getAssetsContent(context, "protocol.txt")
        findViewById<TextView>(R.id.tv_content).text = strTxt
        findViewById<RoundCornerBorderButton>(R.id.btn_left).onClick {
            builder.callback.invoke(false)
            cancel()
        }

        findViewById<RoundCornerBorderButton>(R.id.btn_right).onClick {
            builder.callback.invoke(true)
            cancel()
        }
    }

    class Builder(var context: Context, var dialog: ProtocolDialog) {
        /**
         * Defaults to a no-op, so a button pressed before setCallback just closes the dialog.
         */
        var callback: (ok: Boolean) -> Unit = {}

        fun setCallback(callback: (ok: Boolean) -> Unit): Builder {
            this.callback = callback
            return this

        }

        fun show() {
            // Back press and outside taps are turned off, so the user can close the dialog only
            // with one of the two buttons, and each button fires the callback.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            try {
                dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

}
