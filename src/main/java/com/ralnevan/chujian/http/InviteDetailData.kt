/*
 * Two integer totals defaulting to 0, plus a nullable InviteItem list.
 */
package com.ralnevan.chujian.http

class InviteDetailData {
    var total_diamond: Int = 0
    var total_num: Int = 0
    var Invite: ArrayList<InviteItem>? = null
}
