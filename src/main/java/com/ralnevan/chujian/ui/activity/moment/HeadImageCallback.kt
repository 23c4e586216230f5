/*
 * Shows the image at the given path (possibly null) in the avatar view, falling back to the
 * default head chosen by the moment author's sex.
 */
package com.ralnevan.chujian.ui.activity.moment

import android.widget.ImageView
import com.hm.library.expansion.show
import com.ralnevan.chujian.http.MomentData
import com.ralnevan.chujian.ui.helper.UIHelper

class HeadImageCallback(
    private val iv_head: ImageView,
    private val item: MomentData
) : (String?) -> Unit {

    override fun invoke(path: String?) {
        iv_head.show(path, UIHelper.defaultHead(item.sex))
    }

}
