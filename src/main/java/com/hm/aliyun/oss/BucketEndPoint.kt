/*
 * Holds an OSS bucket name, endpoint and an optional OSSClient; valid is true only when both
 * bucket and endPoint are non-empty.
 */
package com.hm.aliyun.oss

import android.text.TextUtils
import com.alibaba.sdk.android.oss.OSSClient

/**
 * 阿里存储器
 */
class BucketEndPoint() {

    var bucket: String? = null//空间名
    var endPoint: String? = null//URL
    var client:OSSClient? = null

    constructor(bucket: String?, endPoint: String?):this()
    {
        this.bucket = bucket
        this.endPoint = endPoint
    }

    val valid: Boolean
        get() {
            return !TextUtils.isEmpty(bucket) && !TextUtils.isEmpty(endPoint)
        }
}
