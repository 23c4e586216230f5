/*
 * Shows a bottom-anchored filter sheet where the user enters an ID and picks sex, an age range and
 * a city, then reports those choices through a callback. The constructor inflates the layout,
 * wires every clickable row and option, and creates the Builder that callers use to preset values
 * and show the dialog. Taps in onClick update the shared fields sex, age and city and open or
 * close the matching panel through the isShow flags. Confirm sends the current fields to the
 * Builder's callback, cancel sends the "any" defaults, and both then dismiss the dialog.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.hm.library.expansion.then
import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.hm.library.ui.resource.round.RoundCornerBorderTextView
import com.ralnevan.chujian.R
import com.ralnevan.chujian.ui.view.CityPickerLayout
import com.ralnevan.chujian.util.CityUtil

open class MainScreenDialog(context: Context, theme: Int = R.style.ActionSheetDialogStyle) : Dialog(context, theme),
    View.OnClickListener {
    lateinit var layout: View
    lateinit var builder: Builder
    /**
     * Time in milliseconds of the last click that passed the debounce; starting at 0 means the
     * first click always passes.
     */
    var time: Long = 0L
    var isShowSex = false

    /**
     * Builds the view and listeners before creating the Builder, so Builder setters called by the
     * caller can already find the views by ID.
     */
    private fun init() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layout = inflater.inflate(R.layout.v_dialog_main_screen, null)
        addContentView(layout, WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT))
        setContentView(layout)
        val window = window
        // Gravity.BOTTOM pins the sheet to the bottom edge of the screen.
        window?.setGravity(Gravity.BOTTOM)
        initUI()

        builder = Builder(context, this)
    }

    private fun initUI() {
        findViewById<RoundCornerBorderButton>(R.id.btn_left).setOnClickListener(this)
        findViewById<RoundCornerBorderButton>(R.id.btn_right).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.layout_area).setOnClickListener(this)

        findViewById<RelativeLayout>(R.id.layout_sex).setOnClickListener(this)
        // Each child of the option container gets the same listener, and onClick tells them apart
        // by view ID.
        findViewById<LinearLayout>(R.id.layout_sex_content).let {
            for (i in 0 until it.childCount) {
                it.getChildAt(i).setOnClickListener(this)
            }
        }

        findViewById<RelativeLayout>(R.id.layout_age).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.layout_age_content).let {
            for (i in 0 until it.childCount) {
                it.getChildAt(i).setOnClickListener(this)
            }
        }

        // Keeps the city label and the city field in step with the picker: "不限" clears the city
        // filter, otherwise the label shows the province and, when the picker has city data,
        // becomes "province - city name" while city takes that entry's code. With no city data,
        // city keeps its previous value.
        findViewById<CityPickerLayout>(R.id.picker_city).setListener(object : CityPickerLayout.OnChangedListener {
            override fun onChanged(pro: String, ci: String) {
                if (pro == "不限") {
                    findViewById<TextView>(R.id.tv_city).text = "不限"
                    city = null
                } else {
                    findViewById<TextView>(R.id.tv_city).text = pro
                    val provinceData = findViewById<CityPickerLayout>(R.id.picker_city).city
                    provinceData?.let {
                        city = it?.citycode
                        findViewById<TextView>(R.id.tv_city).text = pro + " - " + it.name
                    }
                }
            }
        })
    }

    var isShowArea = false
    /**
     * Sex code: 0 means any, 1 maps to "男", 2 maps to "女".
     */
    var sex: Int = 0
    /**
     * Either "不限" or one of the range labels set in onClick, such as "18-24".
     */
    var age: String = "不限"
    /**
     * City code sent on confirm; null means no city filter.
     */
    var city: String? = null
    var userId: String? = null
    var isShowAge = false

    /**
     * Enables or disables the area and age rows and recolors their borders and arrows; the sex row
     * is not affected. A disabled row ignores clicks, so its panel cannot be opened.
     */
    private fun showAll(showFilter: Boolean) {
        findViewById<RelativeLayout>(R.id.layout_area).isEnabled = showFilter
        findViewById<RelativeLayout>(R.id.layout_age).isEnabled = showFilter

        if (showFilter) {
            findViewById<RelativeLayout>(R.id.layout_area).setBackgroundResource(R.drawable.corners_white_borer_lightblue_5)
            findViewById<RelativeLayout>(R.id.layout_age).setBackgroundResource(R.drawable.corners_white_borer_lightblue_5)

            findViewById<ImageView>(R.id.iv_area_arrow).setColorFilter(Color.parseColor("#6FBAFF"))
            findViewById<ImageView>(R.id.iv_age_arrow).setColorFilter(Color.parseColor("#6FBAFF"))
        } else {
            findViewById<RelativeLayout>(R.id.layout_area).setBackgroundResource(R.drawable.corners_white_borer_lightgrey_5)
            findViewById<RelativeLayout>(R.id.layout_age).setBackgroundResource(R.drawable.corners_white_borer_lightgrey_5)

            findViewById<ImageView>(R.id.iv_area_arrow).setColorFilter(Color.parseColor("#E8E8E8"))
            findViewById<ImageView>(R.id.iv_age_arrow).setColorFilter(Color.parseColor("#E8E8E8"))
        }
    }

    /**
     * CityUtil turns the code into province and city indices for the picker, and the selection is
     * read back in a runnable posted to the picker, so it runs after the current UI work rather
     * than immediately. The label and city field are then set the same way as in the change
     * listener.
     */
    private fun setCityCode(cityCode: String?) {
        CityUtil.getIndexByCityCode(cityCode) { selectProv: Int, selectCity: Int ->
            findViewById<CityPickerLayout>(R.id.picker_city).setDefault(selectProv, selectCity)
            findViewById<CityPickerLayout>(R.id.picker_city).post {
                val pro = findViewById<CityPickerLayout>(R.id.picker_city).province
                if (pro == "不限") {
                    findViewById<TextView>(R.id.tv_city).text = "不限"
                    city = null
                } else {
                    findViewById<TextView>(R.id.tv_city).text = pro
                    val provinceData = findViewById<CityPickerLayout>(R.id.picker_city).city
                    provinceData?.let {
                        city = it?.citycode
                        findViewById<TextView>(R.id.tv_city).text = pro + " - " + it.name
                    }
                }
            }
        }
    }

    private fun setDefaultSex(s: Int) {
        sex = s
        updateSex(sex)
    }

    /**
     * An empty or null age is stored as "不限", and updateAge refreshes the label and option
     * highlight.
     */
    private fun setDefaultAge(age: String?) {
        this.age = then(TextUtils.isEmpty(age), "不限") ?: age!!
        updateAge(this.age)
    }

    override fun onClick(v: View?) {
        // Ignore clicks that follow the previous one within 300 ms
        if (System.currentTimeMillis() - time < 300) return
        // Only accepted clicks reset the timer, so a burst of taps is measured from the last
        // accepted one.
        time = System.currentTimeMillis()
        when (v?.id) {
            R.id.btn_left -> doCancel()
            R.id.btn_right -> doEnter()
            R.id.layout_area -> showArea(!isShowArea)
            R.id.layout_sex -> showSex(!isShowSex)
            R.id.layout_age -> showAge(!isShowAge)

            // Choosing an option collapses its panel, because updateSex and updateAge call
            // showSex(false) or showAge(false), which also repaint the highlight.
            R.id.tv_sex_none -> updateSex(0)
            R.id.tv_sex_boy -> updateSex(1)
            R.id.tv_sex_girl -> updateSex(2)

            R.id.tv_age_none -> updateAge("不限")
            R.id.tv_age_18_24 -> updateAge("18-24")
            R.id.tv_age_25_30 -> updateAge("25-30")
            R.id.tv_age_31_36 -> updateAge("31-36")
            R.id.tv_age_37_42 -> updateAge("37-42")
        }
    }

    /**
     * "不限" shows the placeholder "选择年龄" in the label instead of the value itself.
     */
    private fun updateAge(age: String) {
        this.age = age
        findViewById<TextView>(R.id.tv_age).text = then(age == "不限", "选择年龄") ?: age
        showAge(false)
    }

    private fun updateSex(s: Int) {
        sex = s
        findViewById<TextView>(R.id.tv_sex).text = when (sex) {
            1 -> "男"
            2 -> "女"
            else -> "不限"
        }

        showSex(false)
    }

    /**
     * The arrow turns to 0 degrees when open and -180 when closed, over 200 ms. Options are
     * highlighted by comparing their text with age, so each option's text must exactly match the
     * string passed to updateAge or none will be marked.
     */
    private fun showAge(flag: Boolean) {
        isShowAge = flag
        if (flag) {
            findViewById<ImageView>(R.id.iv_age_arrow).animate().rotation(0f).setDuration(200).start()
            findViewById<LinearLayout>(R.id.layout_age_content).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_age_arrow).animate().rotation(-180f).setDuration(200).start()
            findViewById<LinearLayout>(R.id.layout_age_content).visibility = View.GONE
        }

        findViewById<LinearLayout>(R.id.layout_age_content).apply {
            for (i in 0 until this.childCount) {
                val child = this.getChildAt(i)

                if (child is RoundCornerBorderTextView) {
                    if (child.text == age) {
                        child.setmBackgroundColor(Color.parseColor("#2e6FBAFF"))
                        child.setmTextColor(Color.parseColor("#6FBAFF"))
                    } else {
                        child.setmBackgroundColor(Color.WHITE)
                        child.setmTextColor(Color.parseColor("#333333"))
                    }
                    child.updateUI()
                }
            }
        }
    }

    /**
     * First resets every option to the plain white style, then highlights the one matching sex.
     * Any code other than 1 or 2 highlights the "none" option.
     */
    private fun showSex(flag: Boolean) {
        isShowSex = flag
        if (flag) {
            findViewById<ImageView>(R.id.iv_sex_arrow).animate().rotation(0f).setDuration(200).start()
            findViewById<LinearLayout>(R.id.layout_sex_content).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_sex_arrow).animate().rotation(-180f).setDuration(200).start()
            findViewById<LinearLayout>(R.id.layout_sex_content).visibility = View.GONE
        }

        findViewById<LinearLayout>(R.id.layout_sex_content).apply {
            for (i in 0 until this.childCount) {
                val child = this.getChildAt(i)

                if (child is RoundCornerBorderTextView) {
                    child.setmBackgroundColor(Color.WHITE)
                    child.setmTextColor(Color.parseColor("#333333"))
                    child.updateUI()
                }
            }
        }

        val roundTextView = when (sex) {
            1 -> {
                findViewById<RoundCornerBorderTextView>(R.id.tv_sex_boy)
            }
            2 -> {
                findViewById<RoundCornerBorderTextView>(R.id.tv_sex_girl)
            }
            else -> {
                findViewById<RoundCornerBorderTextView>(R.id.tv_sex_none)
            }
        }

        roundTextView.apply {
            setmBackgroundColor(Color.parseColor("#2e6FBAFF"))
            setmTextColor(Color.parseColor("#6FBAFF"))
            updateUI()
        }
    }

    /**
     * Toggles the city picker. The field is left unchanged here, because the picker listener
     * already updated it.
     */
    private fun showArea(flag: Boolean) {
        isShowArea = flag
        if (flag) {
            findViewById<ImageView>(R.id.iv_area_arrow).animate().rotation(0f).setDuration(200).start()
            findViewById<CityPickerLayout>(R.id.picker_city).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_area_arrow).animate().rotation(-180f).setDuration(200).start()
            findViewById<CityPickerLayout>(R.id.picker_city).visibility = View.GONE
        }
    }

    /**
     * The ID is the trimmed EditText text, so an empty field sends "" rather than null. The last
     * argument is the picker's current city name, read at confirm time.
     */
    private fun doEnter() {
        builder.callback.invoke(findViewById<EditText>(R.id.ed_id).text.toString().trim(), sex, this.age, city, findViewById<CityPickerLayout>(R.id.picker_city).city?.name)
        cancel()
    }

    private fun doCancel() {
        // Sends the same values as the "no filter" defaults: no ID, sex 0, age "不限", no city code
        // or name.
        builder.callback.invoke(null, 0, "不限", null, null)
        cancel()
    }

    /**
     * Each setter acts on the dialog at once and returns the Builder so calls can be chained.
     * Callers reach it through the dialog's builder field.
     */
    class Builder(var context: Context, var dialog: MainScreenDialog) {
        /**
         * The default is a no-op, so confirming or cancelling before setCallback only dismisses
         * the dialog.
         */
        var callback: (String?, Int, String, String?, String?) -> Unit = { _, _, _, _, _ -> }

        fun setCallback(callback: (String?, Int, String, String?, String?) -> Unit): Builder {
            this.callback = callback
            return this
        }

        fun setCityCode(cityCode: String?): Builder {
            // A null or empty code returns early, so the picker keeps its current selection.
            if (TextUtils.isEmpty(cityCode) == true) return this
            dialog.setCityCode(cityCode)
            return this
        }

        fun setSex(type: Int): Builder {
            dialog.setDefaultSex(type)
            return this
        }

        fun showAll(showAll: Boolean): Builder {
            dialog.showAll(showAll)
            return this
        }
        fun setAge(age: String?): Builder {
            dialog.setDefaultAge(age)
            return this
        }

        /**
         * Back press cancels the dialog but an outside tap does not. An exception from show() is
         * printed and not rethrown.
         */
        fun show() {
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(true)
            try {
                dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Placed after all property declarations, so sex, age, city and the flags already hold their
     * initial values when init() runs and the listeners can change them. Moving it above them
     * would let those initializers run afterwards and override anything set during init().
     */
    init {
        init()
    }
}
