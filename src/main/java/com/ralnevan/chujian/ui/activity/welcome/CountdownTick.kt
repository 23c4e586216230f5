/*
 * Timer tick that shows LogoActivity's current_count_down on btn_code as seconds and counts it
 * down by one on each call.
 */
package com.ralnevan.chujian.ui.activity.welcome

import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.ralnevan.chujian.R

internal class CountdownTick(private val logoActivity: LogoActivity) : () -> Unit {
    override fun invoke() {
        with(logoActivity) {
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
