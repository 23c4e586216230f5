/*
 * Asks for a whole number and hands it to a callback. The constructor inflates the layout and
 * creates a Builder bound to this dialog. The Builder presets the text, stores the callback and
 * shows the dialog with the soft keyboard. The right button parses the input and, on success,
 * calls the callback and closes the dialog, while the left button just closes it.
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
 * 数字输入框弹窗
 */
class NumberInputDialog(context: Context, themeResId: Int = com.ralnevan.chujian.R.style.ActionSheetDialogStyle) :
    Dialog(context, themeResId),
    View.OnClickListener {
    lateinit var layout: View
    lateinit var builder: Builder
    var sex = 0

    init {
        init()
    }

    private fun init() {
        layout = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.v_dialog_input_number, null)
        addContentView(layout, WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(layout)
        initUI()
        builder = Builder(context, this)
    }

    private fun initUI() {
        findViewById<RoundCornerBorderButton>(R.id.btn_left).setOnClickListener(this)
        findViewById<RoundCornerBorderButton>(R.id.btn_right).setOnClickListener(this)

    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btn_left -> doCancel()
            R.id.btn_right -> doEnter()
        }
    }

    private fun doEnter() {
        try {
            // Empty, non-numeric or out-of-range text such as "3000000000" throws here and is
            // ignored, which leaves the dialog open. An exception from the callback is caught as
            // well, and then cancel() is skipped.
            val value = findViewById<EditText>(R.id.ed_input).text.toString().toInt()
            builder.callback.invoke(value)
            cancel()
        }catch (e:Exception) {}
    }

    private fun doCancel() {
        cancel()
    }

    class Builder(var context: Context, var dialog: NumberInputDialog) {
        /**
         * Defaults to a no-op, so confirming without calling setCallback simply closes the dialog.
         */
        var callback: (Int) -> Unit = {}

        fun setNumber(number: Int):Builder {
            dialog.findViewById<EditText>(R.id.ed_input).setText(number.toString())
            // Selecting the preset digits lets the first keystroke replace them.
            dialog.findViewById<EditText>(R.id.ed_input).selectAll()
            return this
        }

        fun setCallback(callback: (Int) -> Unit): Builder {
            this.callback = callback
            return this
        }

        fun show() {
            try {
                // Posting defers the keyboard request until after dialog.show() below has put the
                // field on screen.
                dialog.findViewById<EditText>(R.id.ed_input).post {
                    dialog.findViewById<EditText>(R.id.ed_input).showSoftInput()
                }
                dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


}
