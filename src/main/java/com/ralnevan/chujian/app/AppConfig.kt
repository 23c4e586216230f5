package com.ralnevan.chujian.app

/**
 * Keys and addresses handed to the SDKs. Local placeholders: no real account or licence key.
 * The two agreement URLs are set from string resources in App.setConfig.
 */
object AppConfig {
    var url_user_agreement = ""
    var url_privacy_olicy = ""
    val url_share = "http://localhost/share"

    val appID_Bugly = "local"
    val webApiKey_AMap = "local"
    val appID_shanyan = "local"
    val appKey_shanyan = "local"
    val appID_WeChat = "local"
    val appID_agora = "local"
    val PGY_Api_Key = "local"
    val PGY_App_Key = "local"

    /** Appended to the names of cached resource files (after ".png" / ".svga"). */
    val file_Cache_Suffix = "_cache"
}
