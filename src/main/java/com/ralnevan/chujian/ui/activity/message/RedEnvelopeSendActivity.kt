/*
 * Composes and sends a red envelope paid from the agaric balance, either to one chat partner or to
 * a public room. checkParams reads the chat type and target id from the intent, and closes the
 * screen when the id is missing or no chat screen instance is open. initUI then adapts the form to
 * the type, clamps inputs as they are typed and shows the wallet balance. Tapping send parses the
 * fields in doSendRedEnvelope and passes the built message to ChatActivity or PublicRoomActivity.
 * This screen closes only when that send reports success.
 */
package com.ralnevan.chujian.ui.activity.message

import android.graphics.Color
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View

import com.hm.library.base.BaseActivity
import com.hm.library.expansion.showSoftInput
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.ChatType
import com.ralnevan.chujian.ui.activity.chatroom.pub.PublicRoomActivity
import com.ralnevan.chujian.ui.helper.MessageHelper

import kotlinx.android.synthetic.main.activity_red_envelope_send.*
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * 红包发送
 *
 */

class RedEnvelopeSendActivity : BaseActivity() {

    /**
     * Chat type from the intent; ChatType.biunique routes the send to ChatActivity, and any other
     * value routes it to PublicRoomActivity.
     */
    var type = 0
    var toId = -1

    override fun setUIParams() {
        setLayoutResID(R.layout.activity_red_envelope_send)

        setStatusBarBgColor(Color.parseColor("#fa2d2d"))
        setStatusBarDarkTheme(false)
    }

    override fun checkParams(): Boolean {

        type = intent.getIntExtra(ArgumentUtil.TYPE, ChatType.biunique)
        toId = intent.getIntExtra(ArgumentUtil.ID, -1)

        // Sending goes through a static screen instance, so at least one chat screen must be
        // alive.
        if(toId==-1 || (ChatActivity.instance==null&&PublicRoomActivity.instance==null)) {
            showTipsWarning("缺少参数")
            finish()
            return false
        }

        return true
    }

    override fun initUI() {
        // Text rooms use a fixed greeting and need a packet count, so the count field is shown
        // only in this case.
        if(type==ChatType.textRoom) {
            ed_text.setText("恭喜发财，大吉大利")
            ed_text.isEnabled = false
            layout_count.visibility = View.VISIBLE
        }

        ed_cost.postDelayed({
            ed_cost.showSoftInput()
        }, 300)

        ed_cost.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Unparseable or empty text counts as 0. With a balance of 50, typing 80 resets
                // the text to 50; that setText fires this watcher again, which then finds no
                // excess.
                var cost = 0
                try {
                    cost = ed_cost.text.toString().toInt()
                }catch (e: Exception){}

                if(cost>App.instance.myAgaric) {
                    ed_cost.setText("${App.instance.myAgaric}")
                    try {
                        ed_cost.setSelection(ed_cost.text.length)
                    } catch (e: Exception) {}
                }
                // tv_cost mirrors the amount after any clamping.
                tv_cost.text = ed_cost.text
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        ed_count.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Unparseable text counts as 1, so empty input is never clamped; typing 150 shows
                // a tip and becomes 100.
                var count = 1
                try {
                    count = ed_count.text.toString().toInt()
                }catch (e: Exception){}

                if(count>maxCount) {
                    showTips("一次最多可发${maxCount}个红包")
                    ed_count.setText("${maxCount}")
                    try {
                        ed_count.setSelection(ed_count.text.length)
                    } catch (e: Exception) {}
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        btn_send.onClick {
            doSendRedEnvelope()
        }

        iv_back.onClick {
            finish()
        }

        // The cached balance is shown at once, then replaced by the refreshed wallet value,
        // falling back to the cache when the refresh yields null.
        tv_balance.text = "蘑菇余额：${App.instance.myAgaric}"
        App.instance.refreshMyWallet {
            tv_balance.text = "蘑菇余额：${it?.agaric ?: App.instance.myAgaric}"
        }

        super.initUI()
    }

    val maxCount = 100

    private fun doSendRedEnvelope() {
        var cost = 0
        try {
            cost = ed_cost.text.toString().toInt()
        }catch (e: Exception){}

        // Unlike the watcher, an unparseable count here is 0, so an empty count field is rejected
        // for text rooms.
        var count = 0
        try {
            count = ed_count.text.toString().toInt()
        }catch (e: Exception){}

        if(cost==0) {
            ed_cost.showSoftInput()
            showTipsWarning("红包金额不正确")
            return
        }

        // Count is checked only for text rooms; one-to-one sends ignore it.
        if(count<=0 && type==ChatType.textRoom) {
            ed_count.showSoftInput()
            showTipsWarning("红包个数不正确")
            return
        }

        var remark = ed_text.text.toString().trim()

        if(TextUtils.isEmpty(remark)) {
            remark = "恭喜发财"
        }

        if(type==ChatType.biunique) {
            val messageInfo = MessageHelper.createRedEnvelopeInfo(toId, cost, remark)
            // The screen closes only when the send callback reports true; otherwise the form stays
            // open.
            ChatActivity.instance?.doSend(messageInfo) {
                if(it) finish()
            }
        } else {
            // Room messages also carry the packet count, and toId is passed twice.
            val messageInfo = MessageHelper.createRedEnvelopeInfo(toId, cost, remark, count, toId)
            PublicRoomActivity.instance?.doSend(messageInfo) {
                if(it) finish()
            }
        }
    }
}
