/*
 * Builds a Dialog pinned to the bottom of the window, holding an optional title, a column of item
 * rows and a final dismiss row. builder() must run first, because it creates the views and the
 * dialog that setTitle, addSheetItem and show rely on. Each item row dismisses the dialog and then
 * calls its listener with the item's 1-based position among the items.
 */
package com.hm.library.ui.resource.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.hm.library.R

/**
 * A bottom sheet of items: ActionSheetDialog(context).builder().setTitle(..).addSheetItem(..).show();
 * tapping an item closes the sheet and calls its listener with the item's 1-based index.
 */
class ActionSheetDialog(private val context: Context) {

    fun interface OnSheetItemClickListener {
        fun onClick(which: Int)
    }

    /**
     * Null until builder() runs, so show() does nothing before that.
     */
    private var dialog: Dialog? = null
    /**
     * These are lateinit, so calling setTitle or addSheetItem before builder() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var content: LinearLayout
    private lateinit var titleView: TextView
    private lateinit var itemsView: LinearLayout

    private fun dp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.resources.displayMetrics).toInt()

    private fun row(text: String, color: Int, sizeSp: Float): TextView = TextView(context).apply {
        this.text = text
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        // The 1px bottom margin lets the grey container show through as a divider between rows.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50f)).apply { bottomMargin = 1 }
    }

    fun builder(): ActionSheetDialog {
        content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#EEEEEE")) }
        titleView = row("", Color.GRAY, 13f).apply { visibility = View.GONE }
        itemsView = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Dismisses the dialog without calling any item listener.
        val cancel = row("取消", Color.parseColor("#333333"), 16f).apply {
            (layoutParams as LinearLayout.LayoutParams).topMargin = dp(6f)
            setOnClickListener { dialog?.dismiss() }
        }
        content.addView(titleView)
        content.addView(itemsView)
        content.addView(cancel)
        // The window is set up before show: full width, at the bottom, with a transparent frame.
        dialog = Dialog(context, R.style.ActionSheetDialogStyle).apply {
            setContentView(content)
            setCanceledOnTouchOutside(true)
            window?.let {
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                it.setGravity(Gravity.BOTTOM or Gravity.START)
                it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
        return this
    }

    fun setTitle(title: String?): ActionSheetDialog {
        titleView.text = title
        // A null or empty title hides the title row.
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        return this
    }

    fun addSheetItem(text: String, color: Int, listener: OnSheetItemClickListener?): ActionSheetDialog {
        // Counted before this row is added, so the first item gets 1 and the second 2. The lambda
        // captures the value, so it stays fixed.
        val which = itemsView.childCount + 1
        itemsView.addView(row(text, color, 16f).apply {
            setOnClickListener {
                dialog?.dismiss()
                listener?.onClick(which)
            }
        })
        return this
    }

    fun show() {
        dialog?.show()
    }
}
