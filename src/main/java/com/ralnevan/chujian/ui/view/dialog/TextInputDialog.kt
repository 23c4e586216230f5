/*
 * Input dialog whose Builder fills the text field and stores a callback. The right button hands
 * the field's text to that callback and then closes the dialog; the left button only closes it.
 * show queues the soft keyboard and then shows the dialog.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import com.hm.library.expansion.showSoftInput
import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.ralnevan.chujian.R

/**
 * 文本输入框弹窗 (same shape as NumberInputDialog): the callback gets the text typed.
 */
class TextInputDialog(context: Context, themeResId: Int = R.style.ActionSheetDialogStyle) :
    Dialog(context, themeResId),
    View.OnClickListener {
    lateinit var layout: View
    lateinit var builder: Builder

    init {
        layout = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.v_dialog_input_text, null)
        addContentView(layout, WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(layout)
        findViewById<RoundCornerBorderButton>(R.id.btn_left).setOnClickListener(this)
        findViewById<RoundCornerBorderButton>(R.id.btn_right).setOnClickListener(this)
        builder = Builder(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btn_left -> cancel()
            R.id.btn_right -> {
                // The callback runs before cancel(), while the dialog is still open. Without
                // setCallback it is the empty default, so the text goes nowhere.
                builder.callback.invoke(findViewById<EditText>(R.id.ed_input).text.toString())
                cancel()
            }
        }
    }

    class Builder(var dialog: TextInputDialog) {
        var callback: (String?) -> Unit = {}

        fun setContent(content: String?): Builder {
            dialog.findViewById<EditText>(R.id.ed_input).setText(content ?: "")
            // The whole preset text is selected, so typing replaces it instead of appending to it.
            dialog.findViewById<EditText>(R.id.ed_input).selectAll()
            return this
        }

        fun setCallback(callback: (String?) -> Unit): Builder {
            this.callback = callback
            return this
        }

        fun show() {
            // Posted on the field so the keyboard request runs after dialog.show() below has put
            // the field on screen, not before.
            dialog.findViewById<EditText>(R.id.ed_input).post {
                dialog.findViewById<EditText>(R.id.ed_input).showSoftInput()
            }
            dialog.show()
        }
    }
}
