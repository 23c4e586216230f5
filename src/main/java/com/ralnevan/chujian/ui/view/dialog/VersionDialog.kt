/*
 * Shows a version-update prompt built from a layout and set up through a nested Builder that the
 * dialog makes for itself when constructed. Callers chain setters on `builder` and then call
 * show(), which fills the title, version and description views, wires the close and update clicks,
 * and shows the dialog. The callback gets 1 when the close icon is tapped and 2 when update is
 * pressed. The update path then passes the stored context, url and the same callback to
 * VersionController.doUpdate.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.controller.VersionController

import org.jetbrains.anko.sdk27.coroutines.onClick

open class VersionDialog(context: Context, themeResId: Int = R.style.ActionSheetDialogStyle) : Dialog(context, themeResId) {

    /**
     * Holds the constructor context, which the update click later passes to
     * VersionController.doUpdate after the dialog has been cancelled.
     */
    var _context: Context

    lateinit var builder: Builder

    lateinit var layout: View

    init {
        this._context = context

        init()
    }

    private fun init() {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layout = inflater.inflate(R.layout.v_dialog_version, null)
        addContentView(layout, WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT))

        setContentView(layout)

        // The Builder is created only after `layout` is inflated, because show() looks up its
        // views through dialog.layout.
        builder = Builder(context, this)
    }

    class Builder(context: Context, dialog: VersionDialog) {
        var context: Context
        var dialog: VersionDialog

        var title: String? = ""
        var name: String? = ""
        var content: String? = ""
        var url: String? = ""
        var cancelable: Boolean = false
        /**
         * Defaults to a no-op, so show() works even if setCallback was never called.
         */
        var callback: (v: Int) -> Unit = {}

        init {
            this.context = context
            this.dialog = dialog
        }

        fun setTitle(title: String? = null): Builder {
            this.title = title
            return this
        }

        fun setName(name: String? = null): Builder {
            this.name = name
            return this
        }

        fun setContent(content: String? = null): Builder {
            this.content = content
            return this
        }

        fun setUrl(url: String? = null): Builder {
            this.url = url
            return this
        }

        fun setCancelable(cancelable: Boolean = false): Builder {
            this.cancelable = cancelable
            return this
        }

        fun setCallback(callback: (v: Int) -> Unit): Builder {
            this.callback = callback
            return this
        }

        fun show() {
            var tv_title = dialog.layout.findViewById<TextView>(R.id.tv_title)
            var tv_name = dialog.layout.findViewById<TextView>(R.id.tv_name)
            var tv_content = dialog.layout.findViewById<TextView>(R.id.tv_content)
            var btn_update = dialog.layout.findViewById<Button>(R.id.btn_update)
            var iv_close = dialog.layout.findViewById<ImageView>(R.id.iv_close)

            // A null or empty title is replaced by the app name plus a fixed suffix; the
            // replacement is stored back into `title`, so it remains on later calls.
            if (TextUtils.isEmpty(title)) {
                title = App.app_name + "邀请您体验最新版本"
            }

            tv_title.setText(title)

            // The name and content views are made visible only when their text is non-empty;
            // otherwise they keep whatever visibility the layout gives them.
            if (!TextUtils.isEmpty(name)) {
                tv_name.text = "版本：" + name
                tv_name.visibility = View.VISIBLE
            }

            if (!TextUtils.isEmpty(content)) {
                // isEmpty was false, so content is non-null here; each literal backslash-n pair in
                // the text becomes a real line break.
                tv_content.text = content!!.replace("\\n", "\n")
                tv_content.visibility = View.VISIBLE
            }

            // The close icon is shown and wired only when cancelable is true; without it, update
            // is the only handled button.
            if (cancelable) {
                iv_close.visibility = View.VISIBLE
                iv_close.onClick {
                    callback.invoke(1)
                    dialog.cancel()
                }
            }

            // The callback receives 2 and the dialog closes before the update starts.
            btn_update.onClick {
                callback.invoke(2)
                dialog.cancel()

                VersionController.doUpdate(dialog._context, url, callback)
            }

            // Back presses and outside touches are always disabled, whatever `cancelable` is.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)

            // If tv_title's layout params are not LinearLayout params, or show fails, the error is
            // printed and the dialog stays hidden.
            try {
                var layoutParams = tv_title.layoutParams as LinearLayout.LayoutParams
                layoutParams.topMargin = 0
                dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
