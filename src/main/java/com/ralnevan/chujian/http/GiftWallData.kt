/*
 * Holds received and sent gift lists, each nullable and null by default.
 */
package com.ralnevan.chujian.http

class GiftWallData {
    var recvGift: ArrayList<GiftData>? = null
    var sendGift: ArrayList<GiftData>? = null
}
