/*
 * Presents a filter sheet where the user picks a sex and a city, then reports the choice through
 * the Builder's callback. Construction inflates the layout, wires the four buttons to onClick and
 * preselects the sex stored in FriendFragment.sex. Callers configure it through builder:
 * setCallback for the result and optionally setCityCode to preset the picker, then show.
 * Confirming sends the current sex with the picked city's name and code, while cancelling sends -1
 * with nulls.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.hm.library.expansion.then
import com.ralnevan.chujian.R
import com.ralnevan.chujian.expansion.animScale
import com.ralnevan.chujian.ui.activity.friend.FriendFragment
import com.ralnevan.chujian.util.CityUtil
import kotlinx.android.synthetic.main.v_dialog_friend_screen.*

@Suppress("unused")
open class FriendScreenDialog(context: Context, themeResId: Int = R.style.ActionSheetDialogStyle) : Dialog(context, themeResId), View.OnClickListener {
    /********************************************************************************************************************/
    var sex = 0
    /********************************************************************************************************************/

    lateinit var layout: View
    /********************************************************************************************************************/

    /** 链建构者模式 */
    lateinit var builder: Builder

    init {
        init()
    }

    private fun init() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        //加载布局文件
        layout = inflater.inflate(R.layout.v_dialog_friend_screen, null)
        addContentView(layout, WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(layout)
        // initUI runs before builder is assigned; it only sets listeners and icons, so it never
        // touches builder.
        initUI()
        builder = Builder(context, this)
    }

    private fun initUI() {
        btn_left.setOnClickListener(this)
        btn_right.setOnClickListener(this)
        iv_man.setOnClickListener(this)
        iv_woman.setOnClickListener(this)
        // Starts from the value shared with the friend screen; -1 leaves sex at 0.
        doSex(FriendFragment.sex)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_left -> {
                doCancel()
            }
            R.id.btn_right -> {
                doScreen()
            }
            R.id.iv_man -> {
                doSex(1)
            }
            R.id.iv_woman -> {
                doSex(2)
            }
            else -> {
            }
        }
    }

    private fun doCancel() {
        cancel()
        // Cancel reports sex -1 with null city fields, which the caller can tell apart from a
        // confirm.
        builder.callback.invoke(-1, null, null)
    }


    private fun setCityCode(cityCode: String?) {
        // CityUtil resolves the code to province and city indices and passes them to the lambda,
        // which moves the picker to that entry.
        CityUtil.getIndexByCityCode(cityCode) { provinceIndex, cityIndex ->
            picker_city.setDefault(provinceIndex, cityIndex)
        }
    }


    /**
     * 设置点击的性别
     * @param sex ; -1 保存原始的性别信息
     */
    private fun doSex(sex: Int) {
        // -1 keeps the current selection and icons unchanged.
        if (sex == -1) return
        this.sex = sex
        iv_man.setImageResource(
                (sex == 1) then R.mipmap.icon_man_rect
                        ?: R.mipmap.icon_man_rect_unchecked)
        iv_woman.setImageResource(
                (sex == 2) then R.mipmap.icon_woman_rect
                        ?: R.mipmap.icon_woman_rect_unchecked)
        // A value of 0 skips the animation; otherwise the chosen icon is scaled, the man icon for
        // 1 and the woman icon for any other positive value.
        if (sex > 0) {
            val isMan = sex == 1
            iv_man.animScale()
            isMan then Unit ?: iv_woman.animScale()
        }
    }

    /**
     * 匹配
     */
    private fun doScreen() {
        // With no city picked, the dialog just closes and the callback is not called.
        val city = picker_city.city ?: run {
            cancel()
            return
        }

        cancel()
        builder.callback.invoke(sex, city.name, city.citycode)
    }


    // The default callback does nothing, so cancel and confirm don't fail before setCallback is
    // called.
    class Builder(var context: Context, var dialog: FriendScreenDialog) {

        /** 回调 */
        var callback: (sex: Int, cityName: String?, cityCode: String?) -> Unit = { _, _, _ -> }

        /**
         * 设置点击回调
         */
        fun setCallback(callback: (sex: Int, cityName: String?, cityCode: String?) -> Unit): Builder {
            this.callback = callback
            return this
        }

        /**
         * 设置城市代码
         */
        fun setCityCode(cityCode: String?): Builder {
            // Null or empty codes leave the picker at its default.
            if (TextUtils.isEmpty(cityCode)) return this
            dialog.setCityCode(cityCode)
            return this
        }

        fun show() {
            try {
                dialog.show()
            } catch (e: Exception) {
                // A failing show is logged and otherwise ignored.
                e.printStackTrace()
            }
        }
    }
}
