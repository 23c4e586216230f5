/*
 * Asks the user to confirm viewing a private photo and shows what it will cost. Callers configure
 * it through Builder: setCost writes the price text, and setCallback stores the confirm action.
 * Builder.show then displays the dialog, printing rather than throwing any exception. The right
 * button runs the stored callback and then closes the dialog, while the left button only closes
 * it.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.hm.library.expansion.then
import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.ralnevan.chujian.R

/**
 * 查看私密照片确认弹窗
 */
class PrivatePhotoDialog :Dialog, View.OnClickListener {

    lateinit var layout: View
    lateinit var builder: Builder

    constructor(context: Context, themeResId: Int = R.style.ActionSheetDialogStyle) : super(
        context,
        themeResId
    ) {
        init()
    }

    private fun init() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layout = inflater.inflate(R.layout.v_dialog_private_photo, null)
        addContentView(layout, WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        ))
        setContentView(layout)
        initUI()

        builder = Builder(context, this)
    }

    private fun initUI() {
        findViewById<RoundCornerBorderButton>(R.id.btn_left).setOnClickListener(this)
        findViewById<RoundCornerBorderButton>(R.id.btn_right).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.btn_left -> {
                doCancel()
            }
            R.id.btn_right -> {
                doEnter()
            }
        }
    }

    private fun doEnter() {
        // Runs the callback before cancel(). Because the default is an empty lambda, confirming
        // without setCallback just closes the dialog.
        builder.callback()
        cancel()
    }

    private fun doCancel() {
        cancel()
    }

    /**
     * A positive cost shows 查看需花费 followed by the number, so 20 gives 查看需花费20. Zero or a negative
     * cost shows the VIP free text instead. Only a cost of exactly 0 also clears tv_cost's
     * compound drawables, so a negative cost keeps the icon next to the free text.
     */
    fun setCost(cost: Int) {
        val price = "查看需花费${cost}"
        findViewById<TextView>(R.id.tv_cost).text = ((cost > 0).then(price) ?: "VIP享受本次免费")
        if (cost == 0) {
            findViewById<TextView>(R.id.tv_cost).setCompoundDrawables(null, null, null, null)
        }
    }

    class Builder(var context: Context, var dialog: PrivatePhotoDialog) {

        /**
         * Invoked by doEnter when the right button is tapped.
         */
        var callback: () -> Unit = {}

        fun setCallback(callback: () -> Unit): Builder {
            this.callback = callback
            return this
        }

        fun setCost(cost: Int): Builder {
            dialog.setCost(cost)
            return this
        }

        fun show() {
            try {
                dialog.show()
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }
}
