package com.ralnevan.chujian.http

class WalletInfo{
    /**
     * Amounts are strings; agaric and integral default to 0.
     */
    var balance:String?=null//余额
    var diamond:String?=null//彩钻
    var agaric:Int=0//木耳
    var integral:Int=0//诚信积分：
    var isNetSign:String?=null//是否完成网签：1网签,0未网签
    var today:String?=null//彩钻今日收益：
    var month:String?=null//彩钻本月收益：
}
