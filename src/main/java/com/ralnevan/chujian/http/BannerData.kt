package com.ralnevan.chujian.http

/**
 * A banner: pictureUrl names the image, bannerUrl the page it opens.
 */
data class BannerData(
    var pictureUrl: String? = null,
    var bannerUrl: String? = null
)
