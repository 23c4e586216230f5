/*
 * Shows a modal dialog with an image, a text, up to three labelled buttons and a close icon, and
 * reports the user's choice as a Boolean. The constructor inflates the layout, wires the clicks to
 * this dialog and creates a Builder bound to it. The Builder's setters store the image and text in
 * fields that show() copies into the views. Its button setters reveal their button at once and
 * store one shared callback. Any click closes the dialog and then passes false for the left button
 * or close icon, and true for the center or right button.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.ralnevan.chujian.R

class ImageTextDialog(context: Context, themeResId: Int = com.ralnevan.chujian.R.style.ActionSheetDialogStyle) :
    Dialog(context, themeResId),
    View.OnClickListener {

    //图标
    var imageResId:Int = R.mipmap.img_mic_interactive
    //提示内容
    var content:String? = null

    lateinit var layout: View
    lateinit var builder: Builder
    /**
     * One callback serves every button. Each setter that takes a callback replaces the previous
     * one, so the last call wins. Because it is lateinit, a callback setter must run before any
     * click reaches onClick.
     */
    private lateinit var callback:(Boolean) -> Unit

    init {
        init()
    }

    private fun init() {
        layout = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.v_dialog_image_text, null)
        addContentView(layout, WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(layout)
        initUI()
        builder = Builder(context, this)
    }

    private fun initUI() {
        findViewById<RoundCornerBorderButton>(R.id.btn_left).setOnClickListener(this)
        findViewById<RoundCornerBorderButton>(R.id.btn_center).setOnClickListener(this)
        findViewById<RoundCornerBorderButton>(R.id.btn_right).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_cancel).setOnClickListener(this)

    }

    /**
     * The dialog is cancelled before the callback runs, so the callback sees it already closing.
     */
    override fun onClick(view: View?) {
        doCancel()
        when (view?.id) {
            R.id.btn_left,R.id.iv_cancel -> callback.invoke(false)
            R.id.btn_center,R.id.btn_right -> callback.invoke(true)
        }
    }

    private fun doCancel() {
        this.cancel()
    }

    override fun show() {
        //赋值
        findViewById<ImageView>(R.id.iv_photo).setImageResource(imageResId)
        findViewById<TextView>(R.id.tv_content).setText(content)

        super.show()
    }

    class Builder(var context: Context, var dialog: ImageTextDialog) {

        /**
         * 设置图片
         */
        fun setImageResId(resid:Int):Builder {
            dialog.imageResId = resid
            return this
        }

        fun setContent(content:String?):Builder {
            dialog.content = content
            return this
        }

        fun setCenterLayout(lable:String?,callback:(Boolean) -> Unit):Builder {
            dialog.findViewById<RoundCornerBorderButton>(R.id.btn_center).run {
                visibility = View.VISIBLE
                setText(lable)
            }
            dialog.callback = callback
            return this
        }

        /**
         * Unlike the overload below, this leaves the stored callback unchanged, and a left click
         * still calls that callback with false.
         */
        fun setLeftLayout(lable: String?): Builder {
            dialog.findViewById<RoundCornerBorderButton>(R.id.btn_left).run {
                visibility = View.VISIBLE
                setText(lable)
            }
            return this
        }

        fun setLeftLayout(lable: String?,callback:(Boolean) -> Unit): Builder {
            dialog.findViewById<RoundCornerBorderButton>(R.id.btn_left).run {
                visibility = View.VISIBLE
                setText(lable)
            }
            dialog.callback = callback
            return this
        }

        fun setRightLayout(lable: String?,callback:(Boolean) -> Unit): Builder {
            dialog.findViewById<RoundCornerBorderButton>(R.id.btn_right).run {
                visibility = View.VISIBLE
                setText(lable)
            }
            dialog.callback = callback
            return this
        }

        /**
         * Turns off dismissal by the back key and by touches outside the dialog, so only the
         * buttons or the close icon close it. Failures while showing are printed, not thrown.
         */
        fun show() {
            try {
                dialog.setCanceledOnTouchOutside(false)
                dialog.setCancelable(false)
                dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        fun cancel() {
            try {
                this.dialog.cancel()
            } catch (e: Exception) {
            }
        }
    }


}
