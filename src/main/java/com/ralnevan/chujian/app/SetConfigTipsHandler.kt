/*
 * Shows a non-empty message as a tips toast and picks the style by message length. A null or empty
 * message shows nothing.
 */
package com.ralnevan.chujian.app

import android.content.Context
import android.text.TextUtils
import com.hm.library.ui.resource.tiptoast.TipsToast

object SetConfigTipsHandler : (Context, String?) -> Unit {

    override fun invoke(context: Context, message: String?) {
        if (!TextUtils.isEmpty(message)) {
            // A message of exactly 20 characters still gets the warning style. At 21 characters it
            // switches to showTipsMessage.
            if (message!!.length > 20) {
                TipsToast.showTipsMessage(message)
            } else {
                TipsToast.showTipsWarning(message)
            }
        }
    }
}
