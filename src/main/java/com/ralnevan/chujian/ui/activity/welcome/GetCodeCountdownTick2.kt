/*
 * Same tick as GetCodeCountdownTick1, working through the callback's logoActivity. A count of 1 is
 * shown as 1s and drops to 0, and that same call stops the timer, sets -1, re-enables btn_code and
 * restores its label.
 */
package com.ralnevan.chujian.ui.activity.welcome

import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.ralnevan.chujian.R

internal class GetCodeCountdownTick2(private val callback: GetCodeCallback) : () -> Unit {
    override fun invoke() {
        with(callback.logoActivity) {
            findViewById<RoundCornerBorderButton>(R.id.btn_code).text = "${current_count_down}s"
            current_count_down--
            if (current_count_down <= 0) {
                stopTimer()
                current_count_down = -1
                findViewById<RoundCornerBorderButton>(R.id.btn_code).isEnabled = true
                findViewById<RoundCornerBorderButton>(R.id.btn_code).text = "获取验证码"
            }
        }
    }
}
