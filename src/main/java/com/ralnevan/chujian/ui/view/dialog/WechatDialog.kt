/*
 * Shows a two-button dialog in which the left button only dismisses it. The right button copies a
 * fixed text to the clipboard, tries to launch another installed app by package name, and then
 * dismisses. Construction inflates the layout, registers the dialog as the click listener of both
 * buttons and creates a Builder. The Builder's show() only displays the dialog and prints any
 * exception instead of throwing it.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.ralnevan.chujian.R

open class WechatDialog(context: Context, themeResId: Int = R.style.ActionSheetDialogStyle) : Dialog(context, themeResId), View.OnClickListener {

    lateinit var builder: Builder

    lateinit var layout: View

    init {
        init()
    }

    private fun init() {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layout = inflater.inflate(R.layout.v_dialog_wechat, null)
        addContentView(layout, WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT))
        setContentView(layout)

        initUI()

        builder = Builder(context, this)
    }

    private fun initUI() {
        findViewById<RoundCornerBorderButton>(R.id.btn_left).setOnClickListener(this)
        findViewById<RoundCornerBorderButton>(R.id.btn_right).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view or any other id is ignored.
        when (v?.id) {
            R.id.btn_left -> {
                doCancel()
            }

            R.id.btn_right -> {
                doEnter()
            }
        }
    }

    private fun doEnter() {
        val intent: Intent
        try {
            val cmb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The copy comes before the launch; if the clipboard call throws, no launch is
            // attempted and the warning is shown.
            cmb.primaryClip = ClipData.newPlainText("Label", "example_official")
            // getLaunchIntentForPackage returns null when the package is not installed, and the !!
            // turns that into an exception that the catch below reports with a warning tip.
            intent = context
                    .packageManager
                    .getLaunchIntentForPackage("com.tencent.mm")!!
            context.startActivity(intent)
        } catch (e: Exception) {
            TipsToast.showTipsWarning("打开微信失败，请自行操作")
        }

        // The dialog is cancelled whether or not the launch succeeded.
        cancel()
    }

    private fun doCancel() {
        cancel()
    }

    class Builder(context: Context, dialog: WechatDialog) {

        var context: Context

        var dialog: WechatDialog

        init {
            this.context = context
            this.dialog = dialog
        }

        /**
         * Unlike VersionDialog's builder, nothing is configured here; the dialog keeps the default
         * cancel behaviour set by its theme.
         */
        fun show() {
            try {
                dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
