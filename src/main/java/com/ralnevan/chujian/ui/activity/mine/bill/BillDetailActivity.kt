/*
 * Shows a three-tab pager of BillListFragment pages (types 1, 2 and 3) under a tab strip, with a
 * date picker in the header. The chosen date lives in `date`, and the fragments read it through
 * the static `instance`, which is set in setUIParams and cleared in onDestroy. Selecting a page
 * calls that page's loadRefresh. Picking a new date either refreshes page 0 directly or switches
 * to page 0, whose selection callback then does the refresh.
 */
package com.ralnevan.chujian.ui.activity.mine.bill

import android.graphics.Color
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.hm.library.adapter.SampleFragmentPagerAdapter
import com.hm.library.base.BaseActivity
import com.ralnevan.chujian.R
import com.ralnevan.chujian.ui.view.dialog.DateTimeDialog
import kotlinx.android.synthetic.main.activity_order_log.*
import java.text.SimpleDateFormat
import java.util.Date

class BillDetailActivity : BaseActivity() {

    lateinit var adapter: SampleFragmentPagerAdapter
    /**
     * Produces a four-digit year, a month and a day joined by hyphens, and this is the text sent
     * as the "dates" parameter.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd")
    var date = ""

    override fun setUIParams() {
        setLayoutResID(R.layout.activity_order_log)
        setHideActionBar(true)
        setStatusBarBgColor(Color.WHITE)
        // Published statically so BillListFragment.loadData can read `date` without holding a
        // reference to its host.
        instance = this
    }

    companion object {
        var instance : BillDetailActivity?=null
    }

    override fun initUI() {
        // Defaults to today before any page loads, so the first requests carry a date.
        date = format.format(Date())
        tv_date.text = date
        bindClicker(R.id.iv_back,R.id.ll_date)
        adapter = SampleFragmentPagerAdapter(supportFragmentManager)
        adapter.setTitles(arrayListOf<String>("收益","支出","提现"))
        adapter.setFragments(
                arrayListOf<Fragment>(
                        BillListFragment.newInstance(1),
                        BillListFragment.newInstance(2),
                        BillListFragment.newInstance(3))
        )
        viewPager.setCanScroll(true)
        // With three pages, a limit of 2 keeps every page's fragment resident while swiping.
        viewPager.setOffscreenPageLimit(2)
        viewPager.setAdapter(adapter)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(i: Int) {
                (adapter.fragments.get(i) as BillListFragment).loadRefresh()
            }
        })
        layout_tabstrip.setViewPager(viewPager)
        super.initUI()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                finish()
            }

            R.id.ll_date -> {
                DateTimeDialog(this).builder
                        .selectedDate(date)
                        .startDate("2010-01-01")
                        .setCallback { date, dateStr, constellation ->
                            this@BillDetailActivity.date = dateStr

                            tv_date.text = dateStr

                            // Setting currentItem to the page already shown fires no
                            // onPageSelected, so page 0 is refreshed by hand here; otherwise the
                            // switch's selection callback reloads it.
                            if (viewPager.currentItem==0){
                                (adapter.fragments.get(0) as BillListFragment).loadRefresh()
                            }else{
                                viewPager.currentItem = 0
                            }
                        }.show()

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }
}
