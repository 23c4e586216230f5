package com.ralnevan.chujian.ui.activity.mine

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.hm.library.base.BaseListActivity
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.press
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.mine.bill.BillDetailActivity
import com.ralnevan.chujian.ui.activity.mine.cashout.AccountListActivity
import com.ralnevan.chujian.ui.activity.mine.integral.IntegralListActivity
import com.ralnevan.chujian.ui.activity.mine.integral.ShopActivity
import com.ralnevan.chujian.ui.view.dialog.BottomViewDialog
import com.ralnevan.chujian.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/** Presses an entry of the Mine tab, as a user does, and opens the screen it starts. */
fun <T : Activity> AppTest.fromMine(main: MainActivity, id: Int, type: Class<T>): T {
    main.setCurrent(3)
    check(main.mineFragment.view!!.findViewById<View>(id).performClick())
    return follow(main, type)
}

/** Presses row [position] (after [headers] header rows) of a list screen once its rows have arrived. */
fun AppTest.pressRow(list: BaseListActivity<*>, position: Int, headers: Int = 0) {
    waitFor("the list") { (list.adapter?.data?.size ?: 0) > position }
    check(list.recyclerView!!.findViewHolderForAdapterPosition(position + headers)!!.itemView.performClick())
}

/** Presses the view showing [text] under [root] (views built without ids, e.g. a sheet's rows). */
fun pressText(root: View, text: String): Boolean = when {
    root is TextView && root.text.toString() == text -> press(root)
    root is ViewGroup -> (0 until root.childCount).any { pressText(root.getChildAt(it), text) }
    else -> false
}

fun started(from: Activity): Intent? =
    shadowOf(from).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** Runs the main looper until every request [screen] sent has been answered. */
fun AppTest.answered(screen: com.hm.library.base.BaseActivity) =
    waitFor("the server's answer") { screen.hmRequstCallList.all { it.hasResponsed() } }

fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

/** The wallet screen as Mine opens it, once its figures have arrived. */
fun AppTest.wallet(main: MainActivity): MyWalletActivity {
    val w = fromMine(main, R.id.layout_wallet, MyWalletActivity::class.java)
    waitFor("the wallet") { text(w, R.id.tv_integral).isNotEmpty() && text(w, R.id.tv_mushroom).isNotEmpty() }
    return w
}

/** Pays package [row] of the recharge screen by Alipay, answered paid and confirmed by the server. */
fun AppTest.rechargePaid(main: MainActivity, row: Int = 0): PayActivity =
    paidByAlipay(fromMine(main, R.id.layout_credit, CreditActivity::class.java), row)

/** Buys the first VIP package by Alipay, paid; back on the VIP screen the app reads my info again, until it says VIP. */
fun AppTest.vipPaid(main: MainActivity) {
    paidByAlipay(fromMine(main, R.id.layout_vip, VipCreditActivity::class.java), 0)
    fromMine(main, R.id.layout_vip, VipCreditActivity::class.java)
    waitFor("VIP") { app.isVip() }
}

/** Presses package [row] of a recharge or VIP screen; the recharge screen first shows the package's detail image, pressed to go on. */
fun AppTest.choosePackage(packages: BaseListActivity<*>, row: Int): PayActivity {
    pressRow(packages, row)
    if (packages is CreditActivity) {
        waitFor("the package's detail") { (ShadowDialog.getLatestDialog() as? BottomViewDialog)?.isShowing == true }
        val detail = ShadowDialog.getLatestDialog() as BottomViewDialog
        assertTrue(detail.imgUrl!!.contains("charge_detail_${packages.adapter!!.data[row].id}"))
        check(detail.layout.findViewById<View>(R.id.iv_image).performClick())
    }
    return follow(packages, PayActivity::class.java)
}

/** Pays package [row] of a recharge or VIP screen by Alipay, answered paid and confirmed by the server. */
fun AppTest.paidByAlipay(packages: BaseListActivity<*>, row: Int): PayActivity {
    val pay = choosePackage(packages, row)
    PayTask.setAnswerForTest("9000", "")
    val orders = PayTask.ORDERS.size
    click(pay, R.id.layout_alipay)
    waitFor("the Alipay order") { PayTask.ORDERS.size > orders }
    assertTrue(StubServer.confirmPaid(PayTask.ORDERS.last().substringAfterLast("out_trade_no=")))
    waitFor("the paid answer") { pay.isFinishing }
    return pay
}

class WalletTest : AppTest() {

    @After
    fun unpaid() = PayTask.setAnswerForTest("6001", "用户中途取消")

    @Test
    fun walletShowsBalanceAndPointsAndOpensItsEntries() {
        val w = wallet(login())
        assertEquals("0", text(w, R.id.tv_mushroom))
        assertEquals("0", text(w, R.id.tv_integral))
        assertEquals("0.00", text(w, R.id.tv_balance))
        for ((id, type) in listOf(R.id.btn_in to CreditActivity::class.java, R.id.btn_out to AccountListActivity::class.java,
                R.id.btn_exchange to ShopActivity::class.java, R.id.tv_integral_detail to IntegralListActivity::class.java)) {
            click(w, id)
            assertEquals(type.name, shadowOf(w).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun rechargeByAlipayCreditsOnlyWhenPaid() {
        val main = login()
        val credit = fromMine(main, R.id.layout_credit, CreditActivity::class.java)
        val pay = choosePackage(credit, 1)
        assertEquals("￥30", text(pay, R.id.tv_pay))
        click(pay, R.id.layout_alipay)
        waitFor("the unpaid answer") { ShadowToast.getTextOfLatestToast() == "用户中途取消" }
        assertFalse(pay.isFinishing)
        assertEquals("0", text(wallet(main), R.id.tv_mushroom))

        rechargePaid(main, 1)
        assertEquals("充值成功", ShadowToast.getTextOfLatestToast())
        assertEquals("300", text(wallet(main), R.id.tv_mushroom))
    }

    /** The first package of the me tab's [entry] screen, paid by WeChat: the pay screen and the order sent to WeChat. */
    private fun <T : BaseListActivity<*>> wechatOrder(main: MainActivity, entry: Int, screen: Class<T>): Pair<PayActivity, String> {
        val packages = fromMine(main, entry, screen)
        val pay = choosePackage(packages, 0)
        val sent = WXAPIFactory.SENT.size
        click(pay, R.id.layout_wxpay)
        waitFor("the WeChat pay request") { WXAPIFactory.SENT.size > sent }
        return pay to (WXAPIFactory.SENT.last() as PayReq).prepayId
    }

    @Test
    fun rechargeByWechatPayCreditsOnlyWhenPaid() {
        val main = login()
        val (pay, order) = wechatOrder(main, R.id.layout_credit, CreditActivity::class.java)
        open(WXPayEntryActivity::class.java, WXAPIFactory.answer(app, WXAPIFactory.PAY, -2, null, null))
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast())
        assertFalse(pay.isFinishing)
        assertEquals("0", text(wallet(main), R.id.tv_mushroom))

        assertTrue(StubServer.confirmPaid(order))
        open(WXPayEntryActivity::class.java, WXAPIFactory.answer(app, WXAPIFactory.PAY, 0, null, null))
        waitFor("the paid answer") { pay.isFinishing }
        assertEquals("60", text(wallet(main), R.id.tv_mushroom))
    }

    @Test
    fun vipPackagePaidMakesTheUserVip() {
        val main = login()
        val (pay, order) = wechatOrder(main, R.id.layout_vip, VipCreditActivity::class.java)
        assertTrue(StubServer.confirmPaid(order))
        open(WXPayEntryActivity::class.java, WXAPIFactory.answer(app, WXAPIFactory.PAY, 0, null, null))
        waitFor("the paid answer") { pay.isFinishing }
        val again = fromMine(main, R.id.layout_vip, VipCreditActivity::class.java)
        waitFor("the VIP term") { text(again, R.id.tv_vip_time).startsWith("VIP有效期") }
    }
}
