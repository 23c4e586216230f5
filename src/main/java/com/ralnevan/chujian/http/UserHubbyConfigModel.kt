package com.ralnevan.chujian.http

/**
 * 爱好标签数据
 */
class UserHubbyConfigModel : ListDataModel<UserExtendConfig>()
