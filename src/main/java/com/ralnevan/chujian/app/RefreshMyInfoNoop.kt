/*
 * Ignores the UserInfo it receives. Use it where a (UserInfo) -> Unit callback is required but no
 * follow-up is needed.
 */
package com.ralnevan.chujian.app

import com.ralnevan.chujian.http.UserInfo

object RefreshMyInfoNoop : (UserInfo) -> Unit {
    override fun invoke(userInfo: UserInfo) {
    }
}
