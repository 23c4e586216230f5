/*
 * Drives the bill-detail screen from start to finish. A user who has just paid a recharge opens
 * the wallet, follows the bill link, and checks the income list before and after changing the
 * chosen day. pick works the date dialog's three wheels and confirms. shown reads each on-screen
 * row as a pair of its info text and its amount. Each pick is followed by a waitFor on the list,
 * because the rows change only after the list reloads for the new day.
 */
package com.ralnevan.chujian.ui.activity.mine.bill

import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.ui.activity.mine.pressText
import com.ralnevan.chujian.ui.activity.mine.rechargePaid
import com.ralnevan.chujian.ui.activity.mine.wallet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar

class BillTest : AppTest() {

    /** Opens the date dialog, spins its wheels to [date] and confirms. */
    private fun pick(bills: BillDetailActivity, date: Calendar) {
        click(bills, R.id.ll_date)
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        // Calendar.MONTH counts from zero, so one is added to match the month wheel: a March date
        // gives 2, and the wheel is spun to 3.
        listOf(R.id.year to date.get(Calendar.YEAR), R.id.month to date.get(Calendar.MONTH) + 1, R.id.day to date.get(Calendar.DAY_OF_MONTH))
            .forEach { (id, v) -> spin(dialog.findViewById<NumberPicker>(id), v) }
        check(dialog.findViewById<View>(R.id.btn_right).performClick())
    }

    /** What the bill rows on screen say and the amounts they show. */
    private fun shown(list: BillListFragment) = list.recyclerView!!.let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.mapNotNull { row -> row.findViewById<TextView>(R.id.tv_value)?.let { row.findViewById<TextView>(R.id.tv_info).text.toString() to it.text.toString() } }
    }

    @Test
    fun billsListIncomeAndExpenseOfTheChosenDay() {
        val main = login()
        rechargePaid(main)
        val w = wallet(main)
        assertTrue(pressText(w.window.decorView, "  账单明细  "))
        waitFor("the bill screen") { shadowOf(w).peekNextStartedActivity() != null }
        val bills = follow(w, BillDetailActivity::class.java)
        val income = bills.adapter.fragments[0] as BillListFragment
        waitFor("the income bills") { shown(income).isNotEmpty() }
        // A month back is a day without bills, since the only recharge was paid today. Waiting for
        // an empty list proves the new day was applied.
        val earlier = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }
        pick(bills, earlier)
        waitFor("that day's bills") { shown(income).isEmpty() }
        assertEquals(SimpleDateFormat("yyyy-MM-dd").format(earlier.time), bills.findViewById<TextView>(R.id.tv_date).text.toString())
        pick(bills, Calendar.getInstance())
        waitFor("today's bills again") { shown(income).isNotEmpty() }
        assertEquals(listOf("充值6元" to "+60"), shown(income))
        bills.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).currentItem = 1
        val expense = bills.adapter.fragments[1] as BillListFragment
        // The expense page is judged by hasLoadedOnce, not by its adapter alone, because an empty
        // adapter cannot tell a finished load from one not yet answered.
        waitFor("the expense bills") { expense.hasLoadedOnce }
        assertTrue(expense.adapter!!.data.isEmpty())
    }
}
