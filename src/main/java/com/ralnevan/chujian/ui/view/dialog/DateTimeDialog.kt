/*
 * Shows the pickerview wheel date picker with its own cancel and confirm buttons, then hands the
 * chosen date back as a Date, a yyyy-MM-dd string and a zodiac sign name. Callers set it up
 * through Builder, which parses date strings into this dialog's Calendar fields and stores the
 * callback. Builder.show calls show, which applies the show type, initial date and range to the
 * shared TimePickerBuilder, then builds and shows a new TimePickerView. Confirming fires
 * onTimeSelect, which formats the date and works out the sign before calling the callback.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DateTimeDialog (var context: Context): View.OnClickListener,
    OnTimeSelectListener {
    /**
     * Assigned only in show, so doCancel or doEnter before the first show would hit an
     * uninitialized lateinit.
     */
    private lateinit var timePickerView: TimePickerView
    lateinit var builder: Builder
    /**
     * 显示类型
     * 默认显示 年月日
     */
    var showType: BooleanArray = booleanArrayOf(true, true, true, false, false, false)
    private lateinit var timePickerBuilder: TimePickerBuilder

    /**
     * 设置选择区间开始时间
     */
    var startDate: Calendar? = null
    /**
     * 设置选择区间结束时间
     */
    var endDate: Calendar? = null
    /**
     * Initial wheel position, set by Builder.selectedDate and applied only when non-null.
     */
    var selectedDate: Calendar? = null

    /**
     * 星座天数数组
     */
    private val dayArr = intArrayOf(20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22)
    /**
     * Thirteen entries, with Capricorn at both ends, so late-December dates can index month 12
     * directly.
     */
    private val constellationArr = arrayOf(
        "摩羯座","水瓶座","双鱼座","白羊座","金牛座","双子座","巨蟹座","狮子座","处女座","天秤座",
        "天蝎座","射手座","摩羯座")

    init {
        init()
    }
    private fun init() {
        // Passing this as the listener routes the picker's result to onTimeSelect, and the custom
        // layout's buttons are wired in initUI.
        timePickerBuilder = TimePickerBuilder(context, this)
            .setTextColorOut(Color.parseColor("#E6E6E6"))
            .setTextColorCenter(Color.parseColor("#333333"))
            .isAlphaGradient(false)
            .setContentTextSize(16)
            .setLineSpacingMultiplier(3f)
            .setOutSideCancelable(false)
            .setLayoutRes(R.layout.v_dialog_datetime, CustomListener { v -> initUI(v) })

        // Builder holds this instance, so its setters write straight into these fields.
        builder = Builder(context, this)
    }




    private fun initUI(view: View) {
        view.findViewById<RoundCornerBorderButton>(R.id.btn_left).setOnClickListener(this)
        view.findViewById<RoundCornerBorderButton>(R.id.btn_right).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when(view?.id){
            R.id.btn_left->{
                doCancel()
            }
            R.id.btn_right->{
                doEnter()
            }
        }
    }

    private fun doCancel() {
        timePickerView.dismiss()
    }

    private fun doEnter() {
        // returnData makes the picker call onTimeSelect with the wheels' current date, so it must
        // run before dismiss.
        timePickerView.returnData()
        timePickerView.dismiss()
    }

    fun show() {

        timePickerBuilder.setType(showType)
        selectedDate?.let {timePickerBuilder.setDate(selectedDate)}
        if(startDate!=null){
            // With only a start date, the range ends now, and that value stays in endDate for
            // later shows.
            if(endDate==null)endDate = Calendar.getInstance()
            timePickerBuilder.setRangDate(startDate, endDate)
        }

        // A fresh view is built on each show, while the builder keeps settings from earlier calls.
        timePickerView = timePickerBuilder.build()



        timePickerView.show()
    }

    override fun onTimeSelect(date: Date, v: View?) {
        val calendar: Calendar = Calendar.getInstance()
        calendar.time = date;
        Logger.e("onTimeSelect:" + calendar.get(Calendar.YEAR) + "," + (calendar.get(Calendar.MONTH)+1) + "," + calendar.get(
                    Calendar.DAY_OF_MONTH) + "\n"+builder.format.format(date))
        // Calendar.MONTH is zero-based, so one is added to give 1 to 12.
        builder.callback(date, builder.format.format(date), getConstellation((calendar.get(Calendar.MONTH) + 1),  (calendar.get(Calendar.DATE))))
    }

    class Builder(var context: Context, var dialog: DateTimeDialog){
        /**
         * One pattern both parses the input strings and formats the string passed to the callback.
         */
        val format = SimpleDateFormat("yyyy-MM-dd")

        /**
         * The default does nothing, so confirming without setCallback has no effect.
         */
        var callback: (date: Date, formatting:String, constellation:String) -> Unit = { _,_,_->}


        fun showType(showType: BooleanArray) = apply {
            this.dialog.showType = showType
        }

        /**
         * 设置初始时间
         */
        fun selectedDate(dateStr: String?) = apply {
            // Null or empty input keeps the previous value, and a parse failure is swallowed, also
            // leaving it unchanged.
            if (TextUtils.isEmpty(dateStr)) return@apply
            try {
                val calendar = Calendar.getInstance()
                val date = if (dateStr != null) format .parse(dateStr) else null
                calendar.time = date;
                this.dialog.selectedDate = calendar
            }catch (e:Exception){ }
        }

        /**
         * 设置选择区间开始时间
         */
        fun startDate(dateStr: String?) = apply {
            if (TextUtils.isEmpty(dateStr)) return@apply
            try {
                val calendar = Calendar.getInstance()
                val date = if (dateStr != null) format .parse(dateStr) else null
                calendar.time = date;
                this.dialog.startDate = calendar
            }catch (e:Exception){ }
        }

        /**
         * 设置选择区间结束时间
         */
        fun endDate(dateStr: String?) = apply {
            if (TextUtils.isEmpty(dateStr)) return@apply
            try {
                val calendar = Calendar.getInstance()
                val date = if (dateStr != null) format .parse(dateStr) else null
                calendar.time = date;
                this.dialog.endDate = calendar
            }catch (e:Exception){ }
        }

        fun setCallback(callback: (date: Date, formatting:String, constellation:String) -> Unit) = apply {
            this.callback = callback
        }

        fun show(){
            try {
                // Any exception from building or showing is printed and dropped, so the picker
                // simply does not appear.
                dialog.show()
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Example: March 20 gives dayArr[2]=21 and 20<21, so index 2, 双鱼座, while March 21 gives index
     * 3, 白羊座. December 25 is not below 22, so it gives index 12. An out-of-range month is caught
     * and returns an empty string.
     */
    private fun getConstellation(month: Int, day: Int): String {
        try {

            var constellation: String = if (day < dayArr.get(month - 1)) {
                constellationArr.get(month - 1)
            } else {
                constellationArr.get(month)
            }
            return constellation;
        } catch (e: Exception) {
        }

        return "";
    }
}
