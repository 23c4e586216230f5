/*
 * Shows a swipeable onboarding guide. Subclasses override the open properties, and initUI then
 * styles the enter button, fills the ViewPager from resList and links the indicator to it. When
 * scrollFinish is true a -1 entry is appended as a blank trailing page, so the last real page sits
 * at index size-2, and landing on the blank page calls endGuide. Page callbacks show the enter
 * button only on the last real page, optionally hiding the indicator there. The back key is
 * swallowed, so the guide ends only through endGuide.
 */
package com.hm.library.base

import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.hm.library.R
import com.hm.library.adapter.SamplePagerAdapter
import com.hm.library.ui.resource.round.RoundCornerBorderButton
import kotlinx.android.synthetic.main.activity_base_guide.*
import org.jetbrains.anko.sdk27.coroutines.onClick

abstract class BaseGuideActivity(override var layoutResID :Int = R.layout.activity_base_guide) :BaseActivity(), ViewPager.OnPageChangeListener  {

    open var resList:Array<Any> = arrayOf()

    /**
     * Runs when the enter button is tapped, when the last pager view is tapped with showButton
     * false, or when the blank trailing page is selected. The default does nothing.
     */
    var endGuide:()->Unit = {}

    /**
     * 是否显示进入按钮
     */

    open var showButton = true

    /**
     *  true : 显示进入按钮时，仍显示指示器
        false : 显示进入按钮时，隐藏指示器
     */

    open var showIndicatorAndButton =  true

    open var scalIndicator = true

    /**
     * 指示器的样式
     */

    open var selectedStyle = 2
    /**
     * 指示器选中、未选中的颜色
     */

    open var selectedColor = Color.parseColor("#e2c917");
    open var unSelectedColor = Color.parseColor("#f2f0f1");


    open var buttonText = "点 击 进 入"
    /*
    * 按钮 边框的宽度
    * */
    open var buttonBorderWidth = -1
    /*
    * 按钮 圆角的半径
    * */
    open var buttonBorderRadiusPx = -1
    open var buttonTextColor = Color.parseColor("#ecd305")
    open var buttonBorderColor = Color.parseColor("#e2c918")



    open var indicatorWidth  = 30
    open var indicatorHeight  = 30
    open var indicatorMargin  = 10

    open var defaultPosition = 0

    /**
     * true ： 在最后追加一个空白页，滑过最后一页后结束引导
     */
    open var scrollFinish = true

    override fun setUIParams() {
        setSwipeBack(false)
    }

    fun getButton():RoundCornerBorderButton {
       return btn_go
    }

    override fun initUI() {
        super.initUI()

        btn_go.text = buttonText

        btn_go.setmTextColor(buttonTextColor)
        btn_go.setmBorderColor(buttonBorderColor)
        btn_go.setmBorderWidth(buttonBorderWidth)

        if(buttonBorderRadiusPx >0)
            btn_go.setmBorderRadiusPx(buttonBorderRadiusPx)
        btn_go.updateUI()

        if(scrollFinish){
            // Adds the blank trailing page. For example, three images give size 4, the last real
            // page at index 2 and the blank page at index 3.
            resList +=   -1
        }

        val ad  = SamplePagerAdapter(this@BaseGuideActivity).init(resList)

        viewPager.adapter = ad

        indicator.setSelectedStyle(selectedStyle)
        indicator.setColor(selectedColor ,  unSelectedColor)

        indicator.setViewPager(viewPager , scrollFinish)

        viewPager.addOnPageChangeListener(this)

        // Compared against the size after the append, so an out-of-range position is ignored and
        // the pager stays on page 0.
        if(defaultPosition < resList.size ){
            viewPager.currentItem = defaultPosition
        }

        if(showButton)
        btn_go.onClick {
            endGuide()
        }else{
            // With no button, a click on the pager view at resList.lastIndex ends the guide.
            ad.list[resList.lastIndex].onClick {
                endGuide()
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        when (state) {
            ViewPager.SCROLL_STATE_DRAGGING->{
                 // Hides the button as soon as a drag starts from the last real page, so it does
                 // not stay visible while swiping onto the blank page.
                 if(scrollFinish&&viewPager.currentItem == resList.size - 2){
                     btn_go.visibility = View.GONE
                 }
            }
            ViewPager.SCROLL_STATE_IDLE->{

                // 只有停在最后一页时才显示进入按钮
                if (scrollFinish && viewPager.currentItem == resList.size - 2) {
                } else if (!scrollFinish && viewPager.currentItem == resList.size - 1) {
                } else {
                    // Any page other than the last real one hides the button and skips the
                    // visibility logic below.
                    btn_go.visibility = View.GONE
                    return;
                }

                if(showButton){
                    btn_go.visibility = View.VISIBLE
                    if(!showIndicatorAndButton)
                        indicator.visibility = View.GONE
                    }
            }
        }


    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {

        // Selecting the blank page ends the guide before any button handling.
        if (scrollFinish && position == resList.size - 1) {
            endGuide()
            return
        }

        if(position > 0 ){
            if (scrollFinish && position == resList.size - 2 ||   //最后一页
                    !scrollFinish && position == resList.size - 1){  // 在最后一页
                if(showButton){
                    btn_go.visibility = View.VISIBLE
                    if(!showIndicatorAndButton)
                    indicator.visibility = View.GONE
                }

            }else{
                btn_go.visibility = View.GONE
            }
        }else{
            // Going back to the first page restores the indicator if it had been hidden beside the
            // button.
            btn_go.visibility = View.GONE
            if(!showIndicatorAndButton)
            indicator.visibility = View.VISIBLE
        }
    }


    override fun finish() {
        super.finish()

        if(scrollFinish)  {
            // The slide transition is used only in scroll-to-finish mode.
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consuming the back key keeps the user inside the guide.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

}
