package com.ralnevan.chujian.http

/*
* 获取房间信息
* */
class VoiceRoomModel :DataModel<VoiceRoomData>()
