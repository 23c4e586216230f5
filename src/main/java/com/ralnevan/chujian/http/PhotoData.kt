package com.ralnevan.chujian.http

/**
 * An album photo. photoType 1 public, 2 private; status 0 under review, 1 approved;
 * charging 1 when the viewer has unlocked it.
 */
data class PhotoData(
    var id: Int = 0,
    var userId: Int = 0,
    var photoUrl: String? = null,
    var photoType: Int = 0,
    var status: Int = 0,
    var charging: Int = 0,
    var photoPrice: Int = 0
)
