/*
 * Builds the action run after the splash step. On the first call it sets the hasShowedProtocol
 * flag and shows a ProtocolDialog whose answer updates isAgree and the agree icon; every call then
 * goes on to showLogin.
 */
package com.ralnevan.chujian.ui.activity.welcome

import android.widget.ImageView
import com.hm.library.app.Cacher
import com.hm.library.expansion.then
import com.ralnevan.chujian.R
import com.ralnevan.chujian.ui.view.dialog.ProtocolDialog

fun LogoActivity.agreementCallback(): () -> Unit = {
    if (!Cacher.get("hasShowedProtocol", false)) {
        //显示过用户隐私协议弹窗
        Cacher.set("hasShowedProtocol", true)

        val mDialog = ProtocolDialog(this)
        mDialog.builder.setCallback { aBoolean ->
            isAgree = aBoolean
            findViewById<ImageView>(R.id.iv_agree).setImageResource(isAgree then R.mipmap.img_selected_circle ?: R.mipmap.img_unselect_circle)
        }.show()
    }
    showLogin()
}
