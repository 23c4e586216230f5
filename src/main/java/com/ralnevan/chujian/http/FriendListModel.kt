/*
 * Binds ListDataModel to nullable FriendListData, so list elements may be null.
 */
package com.ralnevan.chujian.http

class FriendListModel : ListDataModel<FriendListData?>() {}
