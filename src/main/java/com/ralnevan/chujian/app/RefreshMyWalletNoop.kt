/*
 * Discards the WalletInfo passed in. It fits any slot that needs a (WalletInfo) -> Unit but wants
 * no action.
 */
package com.ralnevan.chujian.app

import com.ralnevan.chujian.http.WalletInfo

object RefreshMyWalletNoop : (WalletInfo) -> Unit {
    override fun invoke(walletInfo: WalletInfo) {
    }
}
