package com.ralnevan.chujian.http

/*
* 返回UserInfo对象
* */
class UserInfoModel : DataModel<UserInfo>()
