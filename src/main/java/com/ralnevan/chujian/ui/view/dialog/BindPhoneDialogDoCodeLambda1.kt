/*
 * Posted each second while the code button counts down after a valid code reply on the branches
 * taken when an activity is present, or when checkResult fails without one. It labels the button
 * with the seconds left and then decrements the shared counter.
 */
package com.ralnevan.chujian.ui.view.dialog

import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.ralnevan.chujian.R

/** One tick of the verification code countdown on the code button. */
internal class BindPhoneDialogDoCodeLambda1(var dialog: BindPhoneDialog) : () -> Unit {
    override fun invoke() {
        dialog.findViewById<RoundCornerBorderButton>(R.id.btn_code).text = dialog.current_count_down.toString() + "s"
        dialog.current_count_down -= 1
        // Ends the countdown when the counter reaches zero. The counter goes to -1 so
        // checkSubmit's idle test holds, and the button is re-enabled with the retry label.
        if (dialog.current_count_down <= 0) {
            dialog.stopTimer()
            dialog.current_count_down = -1
            dialog.findViewById<RoundCornerBorderButton>(R.id.btn_code).isEnabled = true
            dialog.findViewById<RoundCornerBorderButton>(R.id.btn_code).text = "重新获取"
        }
    }
}
