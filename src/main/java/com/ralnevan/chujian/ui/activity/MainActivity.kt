package com.ralnevan.chujian.ui.activity

import android.annotation.SuppressLint
import androidx.fragment.app.Fragment
import com.fanjun.keeplive.KeepLive
import com.hm.library.base.BaseMainActivity
import com.hm.library.http.HMRequest
import com.hm.library.ui.resource.view.BaseDialog
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.KmsgService
import com.ralnevan.chujian.controller.ChatRoomController
import com.ralnevan.chujian.controller.ResourceController
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.http.HomePageModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.activity.main.MainFragment
import com.ralnevan.chujian.ui.activity.message.MessageFragment
import com.ralnevan.chujian.ui.activity.mine.MineFragment
import com.ralnevan.chujian.ui.activity.square.SquareFragment
import com.ralnevan.chujian.ui.view.dialog.CallDialog
import com.ralnevan.chujian.ui.view.dialog.PopupsDialog

/**
 * 主页面: tabs 首页 / 广场 / 消息 / 我的. Started after login; it starts the message connection.
 */
class MainActivity : BaseMainActivity() {
    companion object {
        @SuppressLint("StaticFieldLeak")
        var instance: MainActivity? = null
        @JvmName("instanceOrNull") fun getInstance(): MainActivity? = instance
    }

    val mainFragment = MainFragment()
    val squareFragment = SquareFragment()
    val messageFragment = MessageFragment()
    val mineFragment = MineFragment()

    override fun setUIParams() {
        instance = this
        // A new login starts a new session: the socket loop and the message handling run again.
        App.isLogout = false
        setDoubleClickToExit(true)
        tabTexts = arrayOf("首页", "广场", "消息", "我的")
        normalIcons = IntArray(4) { R.mipmap.icon_tab_normal }
        selectIcons = IntArray(4) { R.mipmap.icon_tab_selected }
        fragments = arrayListOf<Fragment>(mainFragment, squareFragment, messageFragment, mineFragment)
    }

    override fun initComplete() {
        super.initComplete()
        // 长连接: KmsgService polls the connection every 5 s while logged in.
        KeepLive.startWork(application, KmsgService())
        ChatRoomController.checkLastRoom()
        ResourceController.loadAll()
    }

    override fun finish() {
        instance = null
        super.finish()
    }

    override fun onDestroy() {
        if (instance == this) instance = null
        super.onDestroy()
    }

    /** 长连接状态: the tabs that show it redraw their head status. */
    fun onKmsgStatusChanged(isConnected: Boolean) {
        runOnUiThread {
            mainFragment.onKmsgStatusChanged(isConnected)
            squareFragment.onKmsgStatusChanged(isConnected)
            mineFragment.onKmsgStatusChanged(isConnected)
        }
    }

    /**
     * A message that reaches the main screen marks the conversation list for a reload. It returns
     * false so the message still gets its notification.
     */
    fun onRecvMsg(msg: MessageLocalData): Boolean {
        MessageFragment.needRefresh = true
        return false
    }

    fun onMessageDialog(message: String) {
        runOnUiThread {
            BaseDialog(this, R.layout.v_my_base_dialog).builder
                .create()
                .setTitle("系统提示")
                .setMessage(message)
                .setOnCenterClickListener("确认")
                .show()
        }
    }

    /** 余额不足: after delay ms, the recharge prompt. */
    fun onBalanceNotEnough(delay: Int) {
        runOnUiThread {
            runDelayed({ CallDialog.checkBalance(this, -1) }, delay.toLong())
        }
    }

    /** 首页弹窗: on the server's resource refresh, each popup it holds is shown over the main screen. */
    fun refreshBanner() {
        val params = App.instance.createParamsByTokenAndUid()
        HMRequest.go<HomePageModel>(HttpUrl.system_homePage, params, header = App.instance.createHeader(params), activity = this) {
            it?.data?.popup?.forEach { entry -> PopupsDialog.Builder(this, PopupsDialog(this)).setData(entry).show() }
        }
    }

    fun debug(msg: String) {
        if (App.instance.debugMode) Logger.d(msg)
    }
}
