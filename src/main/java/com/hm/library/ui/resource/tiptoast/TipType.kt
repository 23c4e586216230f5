/*
 * Drawable ids for the tip icons, plus two negative sentinel values that TipsToast compares icon
 * ids against.
 */
package com.hm.library.ui.resource.tiptoast

import com.hm.library.R

object TipType {

    var Success = R.drawable.tips_success_colour
    var Error = R.drawable.tips_error_colour
    var Warning = R.drawable.tips_warning_colour

    val EmptyMessage = -1
    val EmptyIcon = -2
}
