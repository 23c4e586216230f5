/*
 * Binds DataModel to FriendDetailData as its payload type and adds no members.
 */
package com.ralnevan.chujian.http

class FriendDetailInfoModel : DataModel<FriendDetailData>() {}
