package com.ralnevan.chujian.http

/*
* 返回String列表
* */
class StringArrayListModel : ListDataModel<String>()
