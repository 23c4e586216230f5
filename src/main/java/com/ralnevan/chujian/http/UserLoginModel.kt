package com.ralnevan.chujian.http

/**
 * 用户登录后的用户信息封装
 */
class UserLoginModel : DataModel<UserLoginData>()
