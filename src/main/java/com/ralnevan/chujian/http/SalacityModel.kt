package com.ralnevan.chujian.http

/**
 * 色狼检测
 */
class SalacityModel(
    //1 是色狼
    var isSalacity : Int? = 0
) : BaseModel()
