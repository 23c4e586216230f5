/*
 * Shows a bottom-anchored sheet of sticker images read from the emotion directory and reports the
 * number encoded in a tapped file's name. Construction inflates the layout, creates the Builder
 * and scans the directory, so the grid is filled before any caller touches it. Callers then go
 * through the Builder: setCallback has to run before an item is tapped, and show refuses to open
 * an empty grid. A tap parses the file name into an Int, hands it to the callback and closes the
 * dialog.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.library.ui.resource.recyclerView.HMGridLayoutManager
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.AppConfig
import com.ralnevan.chujian.app.AppPath
import com.ralnevan.chujian.ui.helper.UIHelper
import kotlinx.android.synthetic.main.v_dialog_common_list.*
import org.jetbrains.anko.sdk27.coroutines.onClick
import java.io.File

class ExpressionDialog(context: Context, themeResId: Int = R.style.ActionSheetDialogStyle) : Dialog(context, themeResId) {

    private lateinit var layout: View

    /** 表情列表 */
    private lateinit var adapter: ImageAdapter

    lateinit var builder: Builder
    /**
     * The property builder already compiles to a JVM getter named getBuilder, so this function
     * needs a different JVM name to avoid a signature clash.
     */
    @JvmName("getBuilderFn") fun getBuilder() = builder
    /**
     * Assigned only through Builder.setCallback; a tap before that makes the invoke below throw,
     * which lands in the catch and shows the failure toast.
     */
    private lateinit var callback: (Int) -> Unit

    init {
        init()
    }

    private fun init() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        //加载布局文件
        layout = inflater.inflate(R.layout.v_dialog_common_list, null)

        addContentView(layout, WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(layout)
        //获得dialog的window窗口
        window?.setGravity(Gravity.BOTTOM)


        builder = Builder(context, this)

        // Tapping the backdrop root closes the dialog without calling the callback.
        layout_root.onClick {
            cancel()
        }

        //-------------------------------------------------------------------------------------------------------
        val list = ArrayList<String>()
        // maxDepth(1) keeps to direct children; the directory itself is also yielded by walk but
        // dropped by the isFile filter. Only names ending in .png plus the cache suffix are
        // listed.
        File("${AppPath.EMOTION_DIR}/").walk().maxDepth(1).filter {
            //过滤文件夹
            it.isFile
        }.filter {
            //过滤后缀名
            it.name.endsWith(".png${AppConfig.file_Cache_Suffix}")
        }.forEach {
            //添加到列表
            list.add(it.absolutePath)
        }
        setList(list)
    }

    @SuppressLint("SetTextI18n")
    private fun setList(list: ArrayList<String>) {
        adapter = ImageAdapter(list)
        // Five icons per row.
        common_list.layoutManager = HMGridLayoutManager(context, 5)
        common_list.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val path = list[position]
            val file = File(path)
            if (file.exists()) {

                // Takes the text after the first underscore, then cuts at the first dot; e.g.
                // "x_12.png..." becomes "12.png..." and then "12". A name with no underscore, or
                // one starting with it, is used whole.
                val name = if (file.name.indexOf("_") > 0) {
                    file.name.split("_")[1]
                } else {
                    file.name
                }.let {
                    val index = it.indexOf(".")
                    if (index > 0) {
                        it.substring(0, index)
                    } else {
                        it
                    }
                }

                // A non-numeric name makes toInt throw NumberFormatException, which is caught here
                // and shown as a warning toast.
                try {
                    callback.invoke(name.toInt())
                } catch (e: Exception) {
                    e.printStackTrace()
                    TipsToast.showTipsWarning("发送表情失败")
                }
            }
            // The dialog closes after every tap, even when the file no longer exists and nothing
            // is sent.
            cancel()
        }
        adapter.setNewInstance(list)
    }

    class Builder(var context: Context, private val dialog: ExpressionDialog) {

        /**
         * Replaces the adapter and its click listener with a new list; later taps index into this
         * list.
         */
        fun setList(list: ArrayList<String>): Builder {
            dialog.setList(list)
            return this
        }

        fun setCallback(callback: (Int) -> Unit): Builder {
            dialog.callback = callback
            return this
        }

        fun show() {
            // When no matching files were found, a warning is shown and the dialog closes instead
            // of opening.
            if (dialog.adapter.data.size == 0) {
                TipsToast.showTipsWarning("加载表情包失败")
                dialog.cancel()
                return
            }
            // Any exception thrown by show is ignored.
            try {
                dialog.show()
            } catch (e: Exception) {
            }
        }
    }

    class ImageAdapter(list: List<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_expression, list.toMutableList()) {
        @SuppressLint("SetTextI18n")
        override fun convert(holder: BaseViewHolder, item: String) {

            val imageView = holder.getView<ImageView>(R.id.iv)

            Glide.with(context)
                    .load("file://$item")
                    .placeholder(R.mipmap.img_default)
                    .error(R.mipmap.img_default)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(UIHelper.value_dp_50, UIHelper.value_dp_50)
                    .into(imageView)
        }
    }
}
