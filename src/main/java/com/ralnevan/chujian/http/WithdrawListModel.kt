package com.ralnevan.chujian.http

/*
* 提现列表数据
* */
class WithdrawListModel : ListDataModel<WithdrawData>()
