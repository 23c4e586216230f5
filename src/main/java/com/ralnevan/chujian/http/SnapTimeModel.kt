package com.ralnevan.chujian.http

/**
 * 阅后即焚时间
 */
class SnapTimeModel : ListDataModel<SnapTimeData>()
