/*
 * Holds one bill entry and maps an integer type code to display values: a label, a drawable, a
 * color string and a signed diamond text. In every mapping, codes 1 and 2 have their own branches
 * and any other code shares the last one.
 */
package com.ralnevan.chujian.http

import com.ralnevan.chujian.R

class BillData {

    var explains: String? = null
    var createTime: String? = null
    var diamond: String? = null

    fun _type(type: Int): String {
        return if (type == 1) {
            "收"
        } else if (type == 2) {
            "支"
        } else {
            "提"
        }
    }

    fun _typeBg(type: Int): Int {
        return if (type == 1) {
            R.drawable.round_yellow
        }else if (type == 2) {
            R.drawable.round_orange
        }else {
            R.drawable.round_blue
        }
    }

    fun _diamondColor(type: Int): String {
        return if (type == 1) {
            "#fee54d"
        }else if (type == 2) {
            "#feb248"
        }else {
            "#6EB8FF"
        }
    }

    /**
     * Only code 1 gets a plus sign, so type 2 with diamond "5" gives "-5".
     */
    fun _diamond(type: Int): String {
        return if (type == 1) {
            "+$diamond"
        } else {
            "-$diamond"
        }
    }

}
