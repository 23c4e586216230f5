/*
 * Modal alert that inflates its layout once and exposes a Builder for content and countdown.
 * Builder.show displays the dialog, then ticks once per second, keeping the button disabled and
 * showing the seconds left until the count reaches zero.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.ralnevan.chujian.R

/**
 * 系统警告弹窗 (message type 104): shows the server's content; the button closes it only after
 * the countdown (seconds) has run out.
 */
class SystemAlertDialog(val activity: Activity, themeResId: Int = R.style.ActionSheetDialogStyle) :
    Dialog(activity, themeResId) {
    lateinit var layout: View
    lateinit var builder: Builder

    init {
        layout = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.v_dialog_system_alert, null)
        addContentView(layout, WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(layout)
        // Neither back nor an outside touch closes it, so the enabled button is the dialog's own
        // way out.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        findViewById<Button>(R.id.btn_ok).setOnClickListener { cancel() }
        builder = Builder(this)
    }

    class Builder(var dialog: SystemAlertDialog) {
        private var countDown = 0

        fun setContent(content: String?): Builder {
            dialog.findViewById<TextView>(R.id.tv_content).text = content ?: ""
            return this
        }

        fun setCountDown(countDown: Int?): Builder {
            // Null counts as 0, which leaves the button enabled as soon as the dialog shows.
            this.countDown = countDown ?: 0
            return this
        }

        fun show() {
            dialog.show()
            tick()
        }

        private fun tick() {
            val btn = dialog.findViewById<Button>(R.id.btn_ok)
            btn.isEnabled = countDown <= 0
            btn.text = if (countDown > 0) "确定(${countDown}s)" else "确定"
            // Each pass schedules the next one on the button's queue. For example, countDown 3
            // shows 3s, 2s and 1s, then an enabled plain 确定 after about three seconds.
            if (countDown > 0) btn.postDelayed({
                countDown--
                tick()
            }, 1000)
        }
    }
}
