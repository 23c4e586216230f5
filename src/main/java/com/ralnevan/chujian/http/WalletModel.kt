package com.ralnevan.chujian.http

/**
 * 钱包数据
 */
class WalletModel : DataModel<WalletData>()
