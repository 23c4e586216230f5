/*
 * Callback that takes a resolved file path and loads it with Glide into the item's iv_photo view.
 * It applies the blurred rounded style when photoType is 2 and roundCorners_5 otherwise, with
 * img_default as both placeholder and error image.
 */
package com.ralnevan.chujian.ui.activity.mine.personal

import android.widget.ImageView
import android.view.View
import com.bumptech.glide.Glide
import com.ralnevan.chujian.R
import com.ralnevan.chujian.http.PhotoData
import com.ralnevan.chujian.ui.helper.UIHelper

internal class PhotoGlideAction(
    private val photo: PhotoData,
    private val itemView: View,
    private val owner: PersonalDeatilActivity
): (String) -> Unit {
    override fun invoke(filePath: String) {
        // Any exception while building or starting the load is swallowed silently.
        try {
            val builder  = Glide.with(owner).load(filePath)
            if(photo.photoType==2){
                builder.apply(UIHelper.photo_blur_roundCorners)
            }else{
                builder.apply(UIHelper.roundCorners_5)
            }
            builder.placeholder(R.mipmap.img_default)
            builder.error(R.mipmap.img_default)
            builder.into(itemView.findViewById<ImageView>(R.id.iv_photo))
        } catch (e: Exception) {
        }
    }
}
