/*
 * A bottom-anchored dialog lists strings, and tapping a row passes that row's index to a callback
 * and closes the dialog. Construction inflates the layout, pins the window to the bottom and
 * creates a Builder that holds this dialog. Callers chain Builder.setList and setCallback, then
 * call show. The Builder writes the callback straight into the dialog's private field, which the
 * item click listener reads when a row is tapped.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.library.ui.resource.recyclerView.HMLinearLayoutManager
import com.ralnevan.chujian.R
import kotlinx.android.synthetic.main.v_dialog_common_list.*
import org.jetbrains.anko.sdk27.coroutines.onClick

//自定义常用语Dialog
class ChatPhraseDialog constructor(context: Context, themeResId: Int = R.style.ActionSheetDialogStyle) : Dialog(context, themeResId){

    //定义控件和变量
    lateinit var layout: View
    lateinit var builder: Builder
    /**
     * A Kotlin property named builder already produces a JVM getter named getBuilder, so this
     * function is given another JVM name.
     */
    @JvmName("getBuilderFn") fun getBuilder() = builder
    /**
     * The default is a no-op, so row taps before setCallback only close the dialog.
     */
    private var callback: ((data: Int) -> Unit) = {}
    lateinit var adapter : TextAdapter

    init {
        init()
    }

    private fun init(){
        //获取布局文件
        val inflater = context.getSystemService("layout_inflater") as LayoutInflater
        layout = inflater.inflate(R.layout.v_dialog_common_list, null)
        addContentView(layout, WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT))
        setContentView(layout)
        window?.setGravity(Gravity.BOTTOM)

        //把dialog传递给builder
        builder = Builder(context, this)

        //点击事件
        layout_root.onClick {
            cancel()
        }
    }

    /**
     * The adapter is lateinit, so it must not be read before this runs. Each call builds a fresh
     * adapter and layout manager.
     */
    fun setList(list: ArrayList<String>){
        adapter = TextAdapter(list)
        common_list.layoutManager = HMLinearLayoutManager(context)
        common_list.adapter = adapter
        adapter.setOnItemClickListener { adapter, view, position ->
            callback(position)
            cancel()
        }
        adapter.setNewInstance(list)
    }

    class Builder(var context: Context, private val dialog: ChatPhraseDialog) {
        fun setList(list: ArrayList<String>): Builder{
            dialog.setList(list)
            return this
        }
        fun setCallback(callback:(data: Int) ->Unit) : Builder{
            dialog.callback = callback
            return this
        }

        fun show() {
            // Back presses and touches outside the dialog both close it.
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            try {
                dialog.show()
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

    class TextAdapter(list: List<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_chat_phrase,list.toMutableList()){
        override fun convert(holder: BaseViewHolder, item: String) {
            // Each row's tv_content view shows its phrase string.
            holder.setText(com.hm.agora.video.R.id.tv_content,item)
        }
    }

}
