/*
 * Timer tick with the same logic as CountdownTick, reaching LogoActivity through
 * GetCodeCallback.logoActivity. Each call shows current_count_down as seconds on btn_code and
 * decrements it, and the countdown ends once the count drops to zero.
 */
package com.ralnevan.chujian.ui.activity.welcome

import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.ralnevan.chujian.R

internal class GetCodeCountdownTick1(private val callback: GetCodeCallback) : () -> Unit {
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
