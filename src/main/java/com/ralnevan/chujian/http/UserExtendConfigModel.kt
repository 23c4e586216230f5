package com.ralnevan.chujian.http

/**
 * 扩展标签配置接口数据
 */
class UserExtendConfigModel : DataModel<UserExtendConfigData>()
