package com.hm.library.http

/**
 * A version check answer; data.url is the package to download.
 */
open class VersionModel : BaseModel() {
    var data: VersionInfo? = null

    class VersionInfo : java.io.Serializable {
        var url: String? = null
    }
}
