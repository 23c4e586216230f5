/*
 * BaseDialog inflates a layout resource, makes it the dialog's content and pairs it with a Builder
 * that holds title, message, text sizes and cancel flags. Callers chain Builder setters and then
 * call show(), which writes text, visibility, sizes and gravity into views found by id in the
 * inflated layout, applies the cancel flags and displays the dialog. The button helpers and the
 * HTML setters change the views at once. Title, message and sizes only reach the views during
 * show(). The companion's mutable sizes seed every new Builder.
 */
package com.hm.library.ui.resource.view

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.hm.library.R
import com.hm.library.ui.resource.round.RoundCornerBorderButton
import org.jetbrains.anko.sdk27.coroutines.onClick

open class BaseDialog : Dialog {

    /**
     * Every Builder view lookup goes through this view, so the layout in use must contain the ids
     * the Builder searches for.
     */
    lateinit var layout: View
    /**
     * The constructor overwrites this value before init() inflates it, so the constructor argument
     * decides the layout.
     */
    open var layoutResId: Int = R.layout.v_base_dialog
    lateinit var builder: Builder
    /**
     * A property named builder already produces a JVM getter called getBuilder, so this function
     * is renamed for the JVM to avoid a signature clash.
     */
    @JvmName("builderOf") fun getBuilder(): Builder = builder

    /**
     * layoutResId must be assigned before init(), because init() inflates whatever value the field
     * holds at that moment.
     */
    constructor(context: Context, layoutResId: Int = R.layout.v_base_dialog, themeResId: Int = R.style.ActionSheetDialogStyle) : super(context, themeResId) {
        this.layoutResId = layoutResId
        init()
    }

    private fun init() {
        // Inflating with a null root drops the root's XML layout params, so explicit WRAP_CONTENT
        // params are supplied when the view is added.
        layout = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(layoutResId, null)

        this.addContentView(layout, WindowManager.LayoutParams(WindowManager
            .LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT))
        setContentView(layout)

        // The two-argument constructor reuses this dialog instead of creating a new one.
        builder = Builder(context,this)
    }

    enum class DialogStyle {
        White,
        Black
    }

    class Builder {

        private var customLayout: View? = null// 用来用户自定义显示的视图

        var context: Context
        var dialog: BaseDialog

        /**
         * Both cancel flags are stored here and only reach the dialog when show() runs.
         */
        var cancelable = true
        var canceledOnTouchOutside = true

        /**
         * A null or empty title or message hides the matching TextView in show().
         */
        var title: String? = ""
        var message: String? = ""
        /**
         * isLeft forces the message to the left. istitle left-aligns the title. Both are applied
         * in the delayed block in show().
         */
        var isLeft = false
        var istitle = false
        /**
         * Sizes are copied from the companion when the Builder is created, so later changes to the
         * defaults do not affect existing builders.
         */
        var titleSize = defaultTitleSize
        var messageSize = defaultMessageSize
        var buttonSize = defaultButtonSize

        fun getCustomLayout(): View? {
            return customLayout
        }

        fun setCustomLayout(customLayout: View?) {
            this.customLayout = customLayout
        }

        /**
         * This creates a new BaseDialog, whose init() builds its own Builder, so this object and
         * dialog.builder are two separate builders over the same views.
         */
        constructor(context: Context) {
            this.context = context
            dialog = BaseDialog(context)
        }

        constructor(context: Context, dialog:BaseDialog) {
            this.context = context
            this.dialog = dialog
        }

        constructor(context: Context, title: String?, message: String?) {
            this.context = context
            this.title = title
            this.message = message
            dialog = BaseDialog(context)
        }

        val layout: View
            get() = dialog.layout

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        fun setMessage(Message: String?): Builder {
            this.message = Message
            return this
        }

        /**
         * Calling this with no argument makes the dialog non-cancelable, the opposite of the
         * field's default of true.
         */
        fun setCancelable(cancelable: Boolean = false): Builder {
            this.cancelable = cancelable
            return this
        }

        /**
         * As with setCancelable, calling this with no argument turns touch-outside cancelling off.
         */
        fun setCanceledOnTouchOutside(flag: Boolean = false): Builder {
            this.canceledOnTouchOutside = flag
            return this
        }

        // _2 forms used by callers
        fun setTitle_2(title: String?) = setTitle(title)
        fun setMessage_2(message: String?) = setMessage(message)
        fun setCancelable_2(cancelable: Boolean) = setCancelable(cancelable)
        fun setCanceledOnTouchOutside_2(flag: Boolean) = setCanceledOnTouchOutside(flag)

        fun setContentLeft(isLeft: Boolean = false): Builder {
            this.isLeft = isLeft
            return this
        }
        fun setTitleleft(istitleleft: Boolean = false): Builder {
            this.istitle = istitleleft
            return this
        }

        /**
         * This overload leaves the cancel flags alone. The four-argument overload resets them to
         * true unless they are passed.
         */
        fun create(title: String?, message: String?): Builder {
            this.title = title
            this.message = message
            return this
        }

        fun create(
            title: String? = null,
            message: String? = null,
            cancelable: Boolean = true,
            canceledOnTouchOutside: Boolean = true
        ): Builder {
            this.title = title
            this.message = message
            this.cancelable = cancelable
            this.canceledOnTouchOutside = canceledOnTouchOutside
            return this
        }

        /**
         * Button size is not set here. It always comes from defaultButtonSize.
         */
        fun setTextSize(titleSize: Float, messageSize: Float): Builder {
            this.titleSize = titleSize
            this.messageSize = messageSize
            return this
        }

        /**
         * A call with no arguments resolves to this overload rather than the all-default
         * four-argument one, so create() changes nothing.
         */
        fun create(): Builder {
            return this
        }

        /**
         * The view is looked up again on every call rather than cached.
         */
        fun getTitleTextView():TextView{
            return dialog.layout.findViewById<TextView>(R.id.tv_title)
        }

        fun getMessageTextView():TextView{
            return dialog.layout.findViewById<TextView>(R.id.tv_message)
        }

        /**
         * The text is written immediately. A later show() with a non-empty title overwrites it,
         * and with an empty title hides the view.
         */
        fun setTitleHtml(str: String) {
            val titleTextView = getTitleTextView()
            // API 24 and later need the flags argument. Older releases only have the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                titleTextView.setText(Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY))
            } else {
                titleTextView.setText(Html.fromHtml(str))
            }
        }

        fun setMessageHtml(str: String) {
            val messageTextView = getMessageTextView()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                messageTextView.setText(Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY))
            } else {
                messageTextView.setText(Html.fromHtml(str))
            }
        }

        fun getLeftButton():RoundCornerBorderButton{
            return dialog.layout.findViewById<RoundCornerBorderButton>(R.id.btn_left)
        }

        fun getRightButton():RoundCornerBorderButton{
            return dialog.layout.findViewById<RoundCornerBorderButton>(R.id.btn_right)
        }

        fun getCenterButton():RoundCornerBorderButton{
            return dialog.layout.findViewById<RoundCornerBorderButton>(R.id.btn_center)
        }

        /**
         * The button is made visible and labelled now. A color of -1 means keep the current color,
         * so opaque white (-1 as an ARGB int) cannot be set here.
         */
        fun setOnLeftClickListener(
            label: String,
            clickListener: View.OnClickListener? = null,
            color: Int = -1
        ): Builder {
            val button = getLeftButton()
            button.visibility = View.VISIBLE
            button.text = label
            // Each call replaces the earlier handler. The dialog is cancelled first and then the
            // listener runs, so a null listener just closes the dialog.
            button.onClick {
                dialog.cancel()
                clickListener?.onClick(button)
            }
            if (color != -1) {
                button.setmTextColor(color)
                button.updateUI()
            }
            return this
        }

        /**
         * Behaves like setOnLeftClickListener, but acts on btn_right.
         */
        fun setOnRightClickListener(
            label: String,
            clickListener: View.OnClickListener? = null,
            color: Int = -1
        ): Builder {
            val button = getRightButton()
            button.visibility = View.VISIBLE
            button.text = label
            button.onClick {
                dialog.cancel()
                clickListener?.onClick(button)
            }
            if (color != -1) {
                button.setmTextColor(color)
                button.updateUI()
            }
            return this
        }

        /**
         * Behaves like setOnLeftClickListener, but acts on btn_center.
         */
        fun setOnCenterClickListener(
            content: String,
            clickListener: View.OnClickListener? = null,
            color: Int = -1
        ): Builder {
            val button = getCenterButton()
            button.visibility = View.VISIBLE
            button.text = content
            button.onClick {
                dialog.cancel()
                clickListener?.onClick(button)
            }
            if (color != -1) {
                button.setmTextColor(color)
                button.updateUI()
            }
            return this
        }

        /**
         * With the default false, the close icon is hidden and its click handler removed.
         */
        fun showCancelView(isShow: Boolean = false): Builder {
            val mImageView = dialog.layout.findViewById<ImageView>(R.id.iv_cancel)
            if (isShow) {
                mImageView.visibility = View.VISIBLE
                mImageView.onClick {
                    dialog.cancel()
                }
            } else {
                mImageView.visibility = View.GONE
                mImageView.setOnClickListener(null)
            }
            return this
        }

        /**
         * Everything runs inside one try. A missing view, a failed cast or a show() failure is
         * printed, and the dialog may stay hidden.
         */
        fun show() {
            try {
                val tvTitle = dialog.layout.findViewById<TextView>(R.id.tv_title)
                val tvMessage = dialog.layout.findViewById<TextView>(R.id.tv_message)

                tvTitle.setTextSize(titleSize)
                tvMessage.setTextSize(messageSize)

                // isEmpty is true for both null and "".
                if (TextUtils.isEmpty(title)) {
                    tvTitle.visibility = View.GONE
                } else {
                    // For example, "html:<b>Hi</b>" becomes "<b>Hi</b>" and renders bold. The
                    // stripped text is stored back in title, so a second show() treats it as plain
                    // text and shows the tags literally.
                    if (title!!.startsWith("html:")){
                        title = title!!.substring(5)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            tvTitle.text = Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY)
                        }else{
                            tvTitle.text = Html.fromHtml(title)
                        }
                    }else {
                        tvTitle.text = title
                    }
                    tvTitle.visibility = View.VISIBLE
                }

                if (TextUtils.isEmpty(message)) {
                    tvMessage.visibility = View.GONE
                } else {
                    // Message text gets the same "html:" handling as the title, including writing
                    // the stripped text back.
                    if (message!!.startsWith("html:")){
                        message = message!!.substring(5)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            tvMessage.text = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)
                        }else{
                            tvMessage.text = Html.fromHtml(message)
                        }
                    }else {
                        tvMessage.text = message
                    }

                    //不配置标题就需要根据不同内容修改 message marginTop
                    if (TextUtils.isEmpty(title)){
                        // The cast requires the message's parent to be a ConstraintLayout. The
                        // value 20 is in pixels, because layout params use raw pixels.
                        val layoutParams = (tvMessage.layoutParams as (ConstraintLayout.LayoutParams))
                        layoutParams.topMargin = 20
                    }

                    tvMessage.visibility = View.VISIBLE
                    //超过三行居左，否则居中
                    tvMessage.postDelayed(
                        {
                            // The title is only ever set to the left here and is never reset to
                            // another gravity.
                            if (istitle) {
                                tvTitle.gravity = Gravity.LEFT
                            }
                            if (isLeft) {
                                tvMessage.gravity = Gravity.LEFT
                            } else {
                                if (tvMessage.lineCount > 3) {
                                    tvMessage.gravity = Gravity.LEFT
                                } else {
                                    tvMessage.gravity = Gravity.CENTER
                                }
                            }
                        },
                        100
                    )
                }

                // Buttons are sized even when they stay hidden.
                getLeftButton().setTextSize(buttonSize)
                getRightButton().setTextSize(buttonSize)
                getCenterButton().setTextSize(buttonSize)

                // Flags are applied just before showing, so any setter called before show() takes
                // effect.
                dialog.setCancelable(cancelable)
                dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
                dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Both dismiss() and cancel() call cancel(), so any cancel listener fires either way, and
         * exceptions are ignored.
         */
        fun dismiss() {
            try {
                this.dialog.cancel()
            } catch (e: Exception) {
            }
        }

        fun isShowing(): Boolean {
            return this.dialog.isShowing
        }

        fun cancel() {
            try {
                this.dialog.cancel()
            } catch (e: Exception) {
            }
        }
    }

     companion object {

        /**
         * These defaults are global and mutable. They are read only when a Builder is constructed.
         */
        var defaultTitleSize = 22f
        var defaultMessageSize = 18f
        var defaultButtonSize = 18f
    }
}
