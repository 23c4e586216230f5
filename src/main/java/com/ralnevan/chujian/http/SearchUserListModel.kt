package com.ralnevan.chujian.http

/**
 * 搜索用户信息
 */
class SearchUserListModel : ListDataModel<SearchUserData>()
