/*
 * Shows a youth-mode notice dialog titled with the app name; its close button only cancels, while
 * the other text opens YouthSettingsActivity and then cancels. Construction inflates the layout,
 * wires both clicks and creates the Builder, so callers reach it through the builder field, add a
 * cancel listener and call show.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.hm.library.ui.resource.material.MaterialTextView
import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.ui.activity.youth.YouthSettingsActivity
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

/**
 * des  青少年模式提示
 */
class YouthDialog(context: Context, themeResId: Int = R.style.ActionSheetDialogStyle) : Dialog(context, themeResId) {

    /**
     * Assigned at the end of init, so it is usable as soon as the constructor returns.
     */
    lateinit var builder: Builder
    lateinit var layout: View

    init {
        init()
    }

    private fun init() {
        layout = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.v_dialog_youth, null)
        addContentView(layout, WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(layout)
        initUI()
        // Created after initUI, so the Builder wraps a dialog whose views and clicks are already
        // set up.
        builder = Builder(context, this)
    }

    private fun initUI() {
        findViewById<TextView>(R.id.tv_title).text = App.app_name + "青少年模式"
        findViewById<RoundCornerBorderButton>(R.id.btn_close).onClick {
            cancel()
        }
        findViewById<MaterialTextView>(R.id.tv_youth).onClick {
            context.startActivity<YouthSettingsActivity>()
            // Cancelling, unlike dismissing, also fires any listener set through
            // Builder.setOnCancelListener.
            cancel()
        }
    }

    class Builder(var context: Context, var dialog: YouthDialog) {

        fun setOnCancelListener(listener: DialogInterface.OnCancelListener): YouthDialog.Builder {
            dialog.setOnCancelListener(listener)
            return this
        }

        fun show() {
            // With both flags off, neither the back key nor outside taps close it; only the two
            // views do.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            // If show throws, the error is only printed and the dialog stays hidden.
            try {
                dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
