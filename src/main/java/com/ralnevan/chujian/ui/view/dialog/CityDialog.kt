/*
 * A dialog holds a province/city picker with two buttons. The right button reads the picker's
 * current province and city, hands the province and the city's name to the Builder's callback, and
 * closes. The left button only closes. The callback lives on the Builder, not the dialog, so
 * doEnter reads it through the builder field set during init. Builder.setCity looks up picker
 * indices by name through CityUtil to preselect a city.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.ralnevan.chujian.R
import com.ralnevan.chujian.util.CityUtil
import kotlinx.android.synthetic.main.v_dialog_city.*

/**
 * 城市选择Dialog
 */
open class CityDialog(context: Context, themeResId: Int = R.style.ActionSheetDialogStyle) : Dialog(context, themeResId), View.OnClickListener {

    //定义控件和变量
    lateinit var layout: View
    lateinit var builder: Builder
    var sex: Int = 0

    init {
        init()
    }

    private fun init() {
        //获取布局文件
        val inflater = context.getSystemService("layout_inflater") as LayoutInflater
        layout = inflater.inflate(R.layout.v_dialog_city, null)
        addContentView(layout, WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT))
        setContentView(layout)
        // The click listeners are attached only after setContentView, because the synthetic button
        // views are looked up in the inflated content.
        initUI()
        //把dialog传递给builder
        builder = Builder(context, this)
    }

    private fun initUI() {
        btn_left.setOnClickListener(this)
        btn_right.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // A null view or any other id falls through and does nothing.
        when (view?.id) {
            R.id.btn_left -> {
                doCancel()
            }
            R.id.btn_right -> {
                doEnter()
            }
        }
    }

    private fun doEnter() {
        val province = picker_city.getProvince()
        val city = picker_city.getCity()
        // If no city is chosen, the dialog closes without calling the callback.
        if (city == null) {
            cancel()
            return
        }
        builder.callback(province, city!!.name)
        cancel()
    }

    private fun doCancel() {
        cancel()
    }

    private fun setCityName(provinceName: String?, cityName: String?) {
        // CityUtil turns the names into a province index and a city index, and this lambda applies
        // them as the picker's default selection.
        CityUtil.getIndexByCityName(provinceName, cityName) { pIndex, cIndex ->
            picker_city.setDefault(pIndex, cIndex)
        }
    }

    class Builder(var context: Context, var dialog: CityDialog) {
        /**
         * The default does nothing, so confirming without setCallback just closes.
         */
        var callback: ((provinceName: String, cityName: String) -> Unit) = { provinceName, cityName -> }

        /**
         * The JVM method is renamed so it does not share a name with the setter generated for the
         * callback property.
         */
        @JvmName("setCallback_2")
        fun setCallback(callback: (provinceName: String, cityName: String) -> Unit): Builder {
            this.callback = callback
            return this
        }

        fun setCity(province: String?, city: String?): Builder {
            // A null or empty city leaves the picker's selection as it is, even when a province is
            // given.
            if (TextUtils.isEmpty(city)) return this
            dialog.setCityName(province, city)
            return this
        }

        fun show() {
            try {
                dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
