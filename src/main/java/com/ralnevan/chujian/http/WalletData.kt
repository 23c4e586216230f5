package com.ralnevan.chujian.http

/**
 * wallet defaults to null, so read it with a null check.
 */
class WalletData(
    var wallet:WalletInfo?=null//钱包
)
