/*
 * Adds valid, which is true only when the payload's gift list exists and is not empty.
 */
package com.ralnevan.chujian.http

class GiftListModel : DataModel<GiftListData>() {

    val valid: Boolean
        get() = this.data?.gift != null && this.data!!.gift!!.count() > 0

}
