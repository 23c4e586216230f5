package com.ralnevan.chujian.http

import java.io.Serializable

/**
 * A gift: catalogue entries carry id/name/price, gift-wall entries giftId/name/num.
 */
data class GiftData(
    var id: Int = 0,
    var giftId: Int = 0,
    var name: String? = null,
    var num: Int = 0,
    var price: Int = 0
) : Serializable {
    // 2 = VIP-only gift (GiftDialog)
    var type: Int = 0

    companion object {
        /** Makes the gift list of a messages_getGifts reply's data ({gift: [...]}) GiftDialog's list; throws when there is none. */
        fun appendGifts(data: com.google.gson.JsonElement?) {
            com.ralnevan.chujian.ui.view.dialog.GiftDialog.giftList = com.google.gson.Gson().fromJson(data, GiftListData::class.java).gift!!
        }
    }
}
