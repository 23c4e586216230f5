package com.ralnevan.chujian.http

/**
 * 用户类
 */
class UserListModel : ListDataModel<UserInfo>()
