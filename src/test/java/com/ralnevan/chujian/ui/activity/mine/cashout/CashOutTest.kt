/*
 * Exercises withdrawals: adding Alipay and bank accounts, the e-sign step an Alipay account goes
 * through first, and the amount checks on the withdrawal form. accounts opens the account list
 * from the wallet and waits for its first load. row reaches the first account row. submitted waits
 * until a form closes itself. earner builds a user with money in five steps: log a fresh phone in
 * and out, have a second user pay a recharge, send a gift to the first user in chat, log out, and
 * log the first user back in by SMS. The After hook sets the payment SDK's test answer back to a
 * cancel, so whatever answer a test leaves behind does not carry into the next.
 */
package com.ralnevan.chujian.ui.activity.mine.cashout

import android.content.Intent
import android.view.View
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.ui.activity.chatroom.dialogRow
import com.ralnevan.chujian.ui.activity.message.ChatActivity
import com.ralnevan.chujian.ui.activity.mine.rechargePaid
import com.ralnevan.chujian.ui.activity.mine.started
import com.ralnevan.chujian.ui.activity.mine.text
import com.ralnevan.chujian.ui.view.dialog.GiftDialog
import org.robolectric.shadows.ShadowDialog
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.press
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.mine.answered
import com.ralnevan.chujian.ui.activity.mine.wallet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import com.alipay.sdk.app.PayTask
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CashOutTest : AppTest() {

    @After
    fun unpaid() = PayTask.setAnswerForTest("6001", "用户中途取消")

    private fun accounts(main: MainActivity): AccountListActivity {
        val w = wallet(main)
        click(w, R.id.btn_out)
        return follow(w, AccountListActivity::class.java).also { l -> waitFor("the accounts") { l.hasLoadedOnce } }
    }

    /**
     * Position 1 is used because the list's headView sits at position 0, so the first account is
     * the second holder.
     */
    private fun row(list: AccountListActivity, id: Int) =
        list.recyclerView!!.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(id)

    /**
     * Each poll calls later(1) and then checks isFinishing; the form finishes only after its
     * submission is handled.
     */
    private fun submitted(screen: android.app.Activity) = waitFor("the answer") { later(1); screen.isFinishing }

    @Test
    fun alipayAccountNeedsESignThenIsAddedAndSwipeDeleted() {
        val main = login()
        val list = accounts(main)
        assertTrue(press(list.headView.findViewById(R.id.layout_alipay)))
        val sign = follow(list, SignActivity::class.java)
        type(sign, R.id.ed_name, "张三"); type(sign, R.id.ed_idcard, "12345678901234"); type(sign, R.id.ed_phone, "13800000000")
        click(sign, R.id.btn_submit)
        // The fourteen-digit ID number is refused on the form itself; the eighteen-digit one typed
        // next passes.
        assertEquals("请输入正确的身份证号", ShadowToast.getTextOfLatestToast())
        type(sign, R.id.ed_idcard, "110101199001011234")
        click(sign, R.id.btn_submit)
        submitted(sign)
        val contract = started(sign)!! // the e-sign service's page, in the browser
        assertEquals(Intent.ACTION_VIEW, contract.action)
        // The fetched contract page must name the signer typed into the form, which shows the name
        // reached the e-sign service.
        assertTrue(fetch(contract.dataString!!).contains("签约人：张三"))

        val again = accounts(main)
        assertTrue(press(again.headView.findViewById(R.id.layout_alipay)))
        val add = follow(again, AccountAddActivity::class.java)
        type(add, R.id.ed_name, "张三"); type(add, R.id.ed_alipay_name, "zhangsan@example.com")
        click(add, R.id.btn_submit)
        submitted(add)

        val third = accounts(main)
        assertEquals("zhangsan@example.com", third.adapter!!.data.single().account)
        assertTrue(row(third, R.id.iv_del).performClick())
        waitFor("the deletion") { third.adapter!!.data.isEmpty() }
        assertTrue(accounts(main).adapter!!.data.isEmpty())
    }

    /** As Settings' log-out does, before the next user logs in; the login screen it starts is the next login's. */
    private fun logout() {
        app.logout(true, null, true)
        // Reading nextStartedActivity consumes the intent log-out started, so later peeks see only
        // intents started after it.
        shadowOf(app).nextStartedActivity
    }

    /** A user who received a castle (1314 diamonds) from a new user, through a paid recharge and the chat's gift dialog. */
    private fun earner(): MainActivity {
        val phone = newPhone()
        login(phone)
        val uid = app.getUid()
        logout()
        // login() without a phone signs in a different user, who pays the recharge that funds the
        // gift.
        rechargePaid(login(), 3)
        val chat = open(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra(ArgumentUtil.ID, uid))
        later(1)
        click(chat, R.id.layout_gift)
        val gifts = ShadowDialog.getLatestDialog() as GiftDialog
        check(dialogRow(5).performClick()) // the castle
        check(gifts.findViewById<View>(R.id.tv_go).performClick())
        waitFor("the gift") { chat.adapter.data.size == 1 }
        logout()
        assertNull(app.myWallet) // the next user sees none of this one's money
        val logo = smsLogin(phone)
        waitFor("the main screen") { shadowOf(logo).peekNextStartedActivity() != null }
        return follow(logo, MainActivity::class.java)
    }

    @Test
    fun withdrawWithinRangeAndBalanceIsPaidAndListed() {
        val main = earner()
        val list = accounts(main)
        // The 1314 received diamonds show as a balance of 131.40, one tenth. Withdrawing 100 later
        // leaves the 31.40 checked at the end.
        assertEquals("131.40", App.instance.myWallet!!.balance)
        assertTrue(press(list.headView.findViewById(R.id.layout_bank)))
        val add = follow(list, AccountAddActivity::class.java)
        type(add, R.id.ed_name, "张三"); type(add, R.id.ed_card, "6222020200112233445")
        type(add, R.id.ed_bank_name, "工商银行成都"); type(add, R.id.ed_bank_point, "高新支行")
        click(add, R.id.btn_submit)
        submitted(add)
        val again = accounts(main)
        assertTrue(row(again, R.id.content).performClick())
        // The rest of the test uses the recreated instance, so isFinishing being false shows the
        // form survived being rebuilt.
        val out = controllers.getValue(follow(again, CashOutActivity::class.java)).recreate().get() as CashOutActivity // turned
        assertFalse(out.isFinishing)
        // Empty, 99 and 2001 are each refused with the same toast. The empty request list after
        // the loop shows none of them reached the server.
        for (money in listOf("", "99", "2001")) {
            type(out, R.id.ed_money, money)
            click(out, R.id.tv_submit)
            assertEquals("提现金额必须大于100元，小于2000元", ShadowToast.getTextOfLatestToast())
        }
        assertTrue(out.hmRequstCallList.isEmpty())
        // 200 passes the form's own check but exceeds the 131.40 balance, so the server refuses
        // and no history screen starts.
        type(out, R.id.ed_money, "200")
        click(out, R.id.tv_submit)
        answered(out) // the server refuses: more than the balance
        assertNull(shadowOf(out).peekNextStartedActivity())
        // 100 is within both the form's range and the balance, so the server accepts it and the
        // form opens the withdrawal history.
        type(out, R.id.ed_money, "100")
        click(out, R.id.tv_submit)
        waitFor("the history") { shadowOf(out).peekNextStartedActivity() != null }
        val history = follow(out, CashOutListActivity::class.java)
        waitFor("the withdrawal") { history.adapter!!.data.size == 1 }
        assertEquals(100, history.adapter!!.data[0].money)
        assertEquals("31.40", text(wallet(main), R.id.tv_balance))
    }
}
