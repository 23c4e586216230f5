/*
 * Walks the share screen opened from Mine. Sharing to WeChat Moments records one request with
 * scene 1. The link option copies an invite URL ending in the user's uid. The detail button opens
 * the invite list, which shows 0 for a new user. The size of SENT is read before the press, so
 * only the request this press adds is examined.
 */
package com.ralnevan.chujian.ui.activity.mine.share

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.press
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class ShareTest : AppTest() {

    @Test
    fun shareToWechatCopyLinkAndSeeInvites() {
        val main = login()
        check(main.mineFragment.requireView().findViewById<View>(R.id.layout_share).performClick())
        val share = follow(main, ShareActivity::class.java)
        click(share, R.id.iv_share)
        val n = WXAPIFactory.SENT.size
        assertTrue(press(ShadowDialog.getLatestDialog().findViewById(R.id.iv_share_circle)))
        // drop(n).single() fails if the press sent no request or more than one.
        assertEquals(1, (WXAPIFactory.SENT.drop(n).single() as SendMessageToWX.Req).scene)
        click(share, R.id.iv_share)
        assertTrue(press(ShadowDialog.getLatestDialog().findViewById(R.id.iv_share_link)))
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.endsWith("?inviter=${app.uid}"))
        click(share, R.id.btn_share_detail)
        val invites = follow(share, InviteListActivity::class.java)
        waitFor("the invite totals") { invites.findViewById<android.widget.TextView>(R.id.tv_total_num).text.toString() == "0人" }
    }
}
