/*
 * Builds the ShanYan one-key login screen's look as a ShanYanUIConfig. It first loads the
 * login-button and checkbox drawables, then inflates a full-screen custom layout whose back
 * control sends a system back key. It also makes three horizontally centered TextViews: the app
 * name, a phone label and an age notice. Finally it hands the drawables, offsets, privacy links
 * and custom views to the SDK builder. Nothing is cached, so each call inflates and creates new
 * views for the given context.
 */
package com.ralnevan.chujian.config

import android.app.Instrumentation
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.RelativeLayout.LayoutParams
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig
import com.hm.library.expansion.getAsColor
import com.hm.library.ui.resource.material.MaterialTextView
import com.hm.library.util.ViewTool
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppConfig
import kotlin.concurrent.thread
import org.jetbrains.anko.sdk27.coroutines.onClick

object OneKeyLoginConfig {
    /**
     * The context is used both to resolve resources and to own the created views, so pass the one
     * that will host the login screen.
     */
    fun styleConfig(context: Context): ShanYanUIConfig {
        /*自定义登录按钮*/
        val drawable = ContextCompat.getDrawable(context, R.mipmap.login_btn)!!
        /*自定义二次确认 勾选框*/
        val uncheck = ContextCompat.getDrawable(context, R.mipmap.img_check)!!
        // The `!!` on these three lookups throws a NullPointerException if a drawable resource
        // cannot be resolved.
        val checked = ContextCompat.getDrawable(context, R.mipmap.img_checked)!!
        //自定义布局
        val customView = LayoutInflater.from(context).inflate(R.layout.layout_oklogin, null)
            .also {
                // Fails with ClassCastException if the root of layout_oklogin is not a
                // RelativeLayout; the params below fill the parent in both directions.
                it as RelativeLayout
                it.layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
                )
            }

        // 返回按钮：在后台线程中模拟系统返回键
        customView.findViewById<MaterialTextView>(R.id.tv_back)
            .onClick {
                // Runs on a worker thread because Instrumentation.sendKeyDownUpSync cannot be
                // called from the main thread.
                thread {
                    try {
                        val inst = Instrumentation()
                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Fallback if Instrumentation fails: asks the shell's input command to
                        // send the same back key code, and only logs any second failure.
                        try {
                            Runtime.getRuntime().exec("input keyevent " + KeyEvent.KEYCODE_BACK)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }

        //自定义文本
        val tvApp = TextView(context)
            .also {
                // Each label sits in the RelativeLayout by a top margin from ViewTool.dip2px and
                // the CENTER_HORIZONTAL rule; the margins 235, 284 and 460 stack the labels from
                // top to bottom.
                it.layoutParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                )
                    .also { params ->
                        params.setMargins(0, ViewTool.dip2px(context, 235F), 0, 0)
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
                    }
                // Shows App.app_name in white, 20sp, with fake bold on the paint.
                it.text = App.app_name
                it.setTextColor(getAsColor("#ffffff"))
                it.paint.isFakeBoldText = true
                it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20F)
            }

        // Same layout as tvApp, but a lower margin and a smaller 16sp font.
        val tvPhone = TextView(context)
            .also {
                it.layoutParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                )
                    .also { params ->
                        params.setMargins(0, ViewTool.dip2px(context, 284F), 0, 0)
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
                    }
                it.text = "本机号码"
                it.setTextColor(getAsColor("#ffffff"))
                it.paint.isFakeBoldText = true
                it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
            }

        // Unlike the two labels above, this one uses a light-blue color and no fake bold.
        val tvNotice = TextView(context)
            .also {
                it.layoutParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                )
                    .also { params ->
                        params.setMargins(0, ViewTool.dip2px(context, 460F), 0, 0)
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
                    }
                it.text = "注：未满18岁禁止使用"
                it.setTextColor(getAsColor("#73C3FF"))
                it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
            }

        // The vertical offsets 312, 344 and 405 place the number field, the login button and the
        // privacy text in that order. The button shows no text, only the drawable. Privacy is
        // pre-checked by setPrivacyState(true), and the four custom views are added after all the
        // other settings.
        return ShanYanUIConfig.Builder()
            .setFullScreen(true)//全屏
            .setStatusBarHidden(true)//隐藏状态栏
            .setStatusBarColor(Color.WHITE)//状态栏颜色
            .setLightColor(false)//字体暗黑
            .setDialogDimAmount(0F)//弹窗透明度
            .setAuthNavHidden(true)
            .setLogoHidden(true)
            .setNumberColor(getAsColor("#78CFFE"))
            .setNumFieldOffsetY(312)
            .setNumberSize(16)
            .setLogBtnText("")
            .setLogBtnImgPath(drawable)//login btn
            .setLogBtnHeight(42)
            .setLogBtnWidth(197)
            .setLogBtnOffsetY(344)
            .setAppPrivacyOne("用户协议", AppConfig.url_user_agreement)//单方协议
            .setAppPrivacyTwo("隐私政策", AppConfig.url_privacy_olicy)//双方协议
            .setAppPrivacyColor(getAsColor("#CCCCCC"), getAsColor("#60C4FC"))//单方协议颜色
            .setPrivacyText("继续表示您同意", "及", "、", "、", "")
            .setPrivacyOffsetY(405)
            .setPrivacyState(true)//默认是否核选协议
            .setCheckBoxHidden(false)//勾选框隐藏、显示
            .setPrivacyOffsetGravityLeft(true)//协议是否剧左
            .setUncheckedImgPath(uncheck)//未选中时的样式
            .setCheckedImgPath(checked) //选中时的样式
            .setPrivacySmhHidden(true)
            .setPrivacyTextSize(14)//协议字体大小
            .setOperatorPrivacyAtLast(true)
            .setPrivacyGravityHorizontalCenter(true)
            .setSloganHidden(true)
            .addCustomView(tvApp, false, false, null)
            .addCustomView(tvPhone, false, false, null)
            .addCustomView(tvNotice, false, false, null)
            .addCustomView(customView, false, false, null)
            .build()
    }
}
