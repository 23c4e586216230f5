/*
 * Shows toasts through ToastUtils using a custom layout, optionally with an icon. Every show
 * variant funnels into showTipsIcon, which sets up the layout's icon and message views and then
 * shows the text. Call init first.
 */
package com.hm.library.ui.resource.tiptoast

import android.app.Application
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.hjq.toast.ToastUtils
import com.hm.library.R

/**
 * _______________________________________________
 * App Base
 * Toast 基类
 * 支持默认的Toast样式
 * and可自定义toast样式
 * _______________________________________________
 */
object TipsToast {

    var customViewLayoutResId: Int = R.layout.view_tips_colour

    /**
     * 初始化
     * @param application Application对象
     */
    fun init(application: Application, layoutResId: Int = customViewLayoutResId) {
        ToastUtils.init(application)
        customViewLayoutResId = layoutResId
        // A layoutResId of 0 or less skips setView but is still stored in customViewLayoutResId.
        if (layoutResId > 0) {
            ToastUtils.setView(layoutResId)
        }
    }

    fun show(msg: String?) {
        show(TipType.EmptyIcon,msg)
    }

    fun showTipsMessage(msg: String?) {
        show(TipType.EmptyIcon,msg)
    }
    fun showTipsSuccess(msg: String?) {
        show(TipType.Success, msg)
    }
    fun showTipsError(msg: String?) {
        show(TipType.Error, msg)
    }
    fun showTipsWarning(msg: String?) {
        show(TipType.Warning, msg)
    }

    fun show(iconResId: Int, msg: String?) {
        showTipsIcon(iconResId, msg)
    }

    fun showTipsIcon(iconResId: Int, msg: String?) {
        // A null or empty message shows nothing, even when an icon is given.
        if(TextUtils.isEmpty(msg)) return
        try {
            // If the toast view lacks tips_icon or tips_msg, the !! throws and the catch logs it.
            // The message is then shown without any icon setup.
            val iconView: ImageView? = ToastUtils.getView<View>().findViewById<View>(R.id.tips_icon)!! as ImageView
            val msgView: TextView? = ToastUtils.getView<View>().findViewById<View>(R.id.tips_msg)!! as TextView

            if (iconResId == TipType.EmptyIcon) {
                iconView?.setVisibility(View.GONE)
            } else {
                iconView?.setVisibility(View.VISIBLE)
                iconView?.setImageResource(iconResId)
            }

            // This checks the icon argument, so passing EmptyMessage (-1) as iconResId hides the
            // text view and shows an empty string instead of msg.
            if (iconResId == TipType.EmptyMessage) {
                msgView?.setVisibility(View.GONE)
                ToastUtils.show("")
                return
            }else {
                msgView?.setVisibility(View.VISIBLE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ToastUtils.show(msg)
    }

}
