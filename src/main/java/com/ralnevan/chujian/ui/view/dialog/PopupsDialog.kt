/*
 * Shows a home-page popup image and routes a tap on it to recharge or to a web page. A caller sets
 * data through Builder, then Builder.show resolves the image URL with OSSConfig.images_url and
 * shows the dialog only when that URL is non-empty. The dialog's own show then loads the image
 * into iv_popup with Glide. The close icon always dismisses the dialog, while an image tap
 * dismisses it only after its extra is checked.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.R
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.http.ChargeAmountData
import com.ralnevan.chujian.http.HomePageDataInfo
import com.ralnevan.chujian.ui.activity.WebActivity
import com.ralnevan.chujian.ui.activity.mine.PayActivity
import org.jetbrains.anko.startActivity

/**
 * 图片弹窗，点击图片跳转充值或网页
 */
class PopupsDialog :Dialog, View.OnClickListener {

    lateinit var layout: View
    lateinit var builder: Builder
    /**
     * Holds the popup content. show() cancels instead of displaying when this is null, and image
     * taps do nothing while its extra is null.
     */
    var data: HomePageDataInfo? = null

    constructor(context: Context, themeResId: Int = R.style.ActionSheetDialogStyle) : super(
        context,
        themeResId
    ) {
        init()
    }

    private fun init() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layout = inflater.inflate(R.layout.v_dialog_popups, null)
        addContentView(layout, WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        ))
        setContentView(layout)
        initUI()

        // Created after the views are inflated and bound, so Builder methods act on a fully set-up
        // dialog.
        builder = Builder(context, this)
    }

    private fun initUI() {
        findViewById<ImageView>(R.id.iv_cancel).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_popup).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.iv_cancel -> {
                doCancel()
            }
            R.id.iv_popup -> {
                // Without extra there is nothing to route to, so the tap returns early and the
                // dialog stays open.
                if (data?.extra == null) {
                    return
                }
                // Type 1 builds a ChargeAmountData from extra's chargeId and money, with money
                // converted to a String. It hands this to PayActivity through setData before
                // starting it. Type 2 opens WebActivity with jumpUrl under ArgumentUtil.URL. Any
                // other type only closes the dialog.
                if (data!!.type == 1){
                    // 跳转充值
                    val data = ChargeAmountData()
                    data.id = this.data!!.extra!!.chargeId
                    data.money = this.data!!.extra!!.money.toString()
                    PayActivity.setData(data)
                    context.startActivity<PayActivity>()
                } else if (data!!.type == 2){
                    if (!TextUtils.isEmpty(data?.extra?.jumpUrl)){
                        context.startActivity<WebActivity>(ArgumentUtil.URL to data!!.extra!!.jumpUrl!!)
                    }
                }
                // Runs for every tap that passes the extra check, including type 2 with an empty
                // jumpUrl.
                cancel()
            }
        }
    }

    private fun doCancel() {
        cancel()
    }

    override fun show() {
        if (data == null){
            cancel()
            return
        }
        // Resolves imgUrl through OSSConfig.images_url and loads the result with Glide, caching
        // with DiskCacheStrategy.ALL. Exceptions thrown while starting the load are printed, not
        // rethrown.
        OSSConfig.images_url(data?.imgUrl) { url: String? ->
            try {
                Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(findViewById<ImageView>(R.id.iv_popup))
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
        super.show()
    }


    class Builder(var context: Context, var dialog: PopupsDialog) {

        fun setData(data: HomePageDataInfo?): PopupsDialog.Builder {
            dialog.data = data
            return this
        }


        fun show() {
            // Outside touches and the back key are disabled before showing. This leaves the close
            // icon and a routed image tap as the ways to close the dialog.
            OSSConfig.images_url(dialog.data?.imgUrl){ url: String? ->
                if (!TextUtils.isEmpty(url)){
                    try {
                        dialog.setCanceledOnTouchOutside(false)
                        dialog.setCancelable(false)
                        dialog.show()
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                }
            }

        }
    }
}
