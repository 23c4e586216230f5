package com.ralnevan.chujian.ui.activity.mine.bill

import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.http.BillData
import com.ralnevan.chujian.ui.activity.mine.pressText
import com.ralnevan.chujian.ui.activity.mine.rechargePaid
import com.ralnevan.chujian.ui.activity.mine.wallet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BillTest : AppTest() {

    @Test
    fun billsListIncomeAndExpenseOfTheChosenDay() {
        val main = login()
        rechargePaid(main)
        val w = wallet(main)
        assertTrue(pressText(w.window.decorView, "  账单明细  "))
        waitFor("the bill screen") { shadowOf(w).peekNextStartedActivity() != null }
        val bills = follow(w, BillDetailActivity::class.java)
        val income = bills.adapter.fragments[0] as BillListFragment
        waitFor("the income bills") { income.adapter?.data?.isNotEmpty() == true }
        val row = income.adapter!!.data[0] as BillData
        assertEquals("充值6元", row.explains)
        assertEquals("+60", row.diamond)
        bills.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).currentItem = 1
        val expense = bills.adapter.fragments[1] as BillListFragment
        waitFor("the expense bills") { expense.hasLoadedOnce }
        assertTrue(expense.adapter!!.data.isEmpty())
    }
}
