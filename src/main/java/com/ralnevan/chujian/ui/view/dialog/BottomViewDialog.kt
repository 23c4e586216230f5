/*
 * Shows a full-screen dialog holding one image loaded from a URL. Tapping the image runs a
 * callback and then closes the dialog, while tapping elsewhere on the root layout only closes it.
 * Callers go through the Builder created in init: its setters write the URL and callback into the
 * dialog's fields, and Builder.show turns off back-key and outside-touch cancelling before calling
 * the overridden show.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ralnevan.chujian.R
import org.jetbrains.anko.sdk27.coroutines.onClick

class BottomViewDialog(context: Context, themeResId: Int = R.style.ActionSheetDialogStyle) :
    Dialog(context, themeResId) {
    /**
     * Inflated once in init; show looks the image view up inside it.
     */
    lateinit var layout: View
    lateinit var builder: Builder
    /**
     * Runs before cancel when the image is tapped; defaults to doing nothing.
     */
    var callback: () -> Unit = {}

    /**
     * Read by show, where a null or empty value closes the dialog instead of displaying it.
     */
    var imgUrl: String? = null

    init {
        init()
    }

    private fun init() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        layout = inflater.inflate(R.layout.v_dialog_bottom_view, null)

        addContentView(layout, WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        setContentView(layout)
        // Stretches the window over the whole screen so the root layout receives taps everywhere
        // outside the image.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The Builder keeps a reference to this instance, so its setters change this dialog
        // directly.
        builder = Builder(context, this)

        // With back key and outside touches disabled by Builder.show, this explicit cancel is how
        // the user leaves without tapping the image.
        layout.findViewById<RelativeLayout>(R.id.layout_root).onClick {
            cancel()
        }
        layout.findViewById<ImageView>(R.id.iv_image).onClick {
            callback()
            cancel()
        }
    }


    /**
     * 取消
     */
    private fun doCancel() {
        cancel()
    }

    class Builder(var context: Context, var dialog: BottomViewDialog) {

        fun setImageUrl(imageUrl: String?): Builder {
            dialog.imgUrl = imageUrl
            return this
        }

        fun setCallback(callback: () -> Unit): Builder {
            dialog.callback = callback
            return this
        }

        fun show() {
            try {
                // Both flags are set before show, so closing goes through the click handlers from
                // init.
                dialog.setCanceledOnTouchOutside(false)
                dialog.setCancelable(false)
                dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }


    }

    override fun show() {
        // TextUtils.isEmpty counts both null and "" as empty.
        if (TextUtils.isEmpty(imgUrl)) {
            cancel()
            return
        }
        try {
            // The image is requested before super.show, and Glide fills the view asynchronously
            // while caching to disk.
            Glide.with(context).load(imgUrl).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(layout.findViewById<ImageView>(R.id.iv_image))
        } catch (e: Exception) {
            e.printStackTrace()

        }

        super.show()
    }

}
