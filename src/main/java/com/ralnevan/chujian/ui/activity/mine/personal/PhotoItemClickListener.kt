/*
 * A tap on a photo item opens an action sheet whose entries call back into the owning activity:
 * set as avatar, view full size and delete. The avatar entry appears only for status 1. Viewing
 * first resolves the image address through OSSConfig.headUrl. It then opens a single-image preview
 * starting from the tapped item's visible screen bounds.
 */
package com.ralnevan.chujian.ui.activity.mine.personal

import android.graphics.Color
import android.graphics.Rect
import android.text.TextUtils
import android.view.View
import com.hm.library.ui.resource.view.ActionSheetDialog
import com.previewlibrary.GPreviewBuilder
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.http.PhotoData
import com.ralnevan.chujian.ui.bean.PhotoViewInfo

internal class PhotoItemClickListener(
    private val photo: PhotoData,
    private val itemView: View,
    private val owner: PersonalDeatilActivity
): View.OnClickListener {
    override fun onClick(v: View) {
        var dialog = ActionSheetDialog(owner).builder()
        // Because this entry is optional, sheet positions differ by status. Each entry therefore
        // carries its own listener instead of relying on position.
        if (photo.status == 1) {
            dialog.addSheetItem("设置头像", Color.BLACK,
                ActionSheetDialog.OnSheetItemClickListener {
                    owner.updateHead(photo.photoUrl)
                })
        }
        dialog.addSheetItem("查看大图", Color.BLACK,
            ActionSheetDialog.OnSheetItemClickListener {
                // headUrl gets the owner's user id and the stored path and delivers the address
                // asynchronously. An empty result opens no preview.
                OSSConfig.headUrl(
                    photo.userId,
                    photo.photoUrl
                ) { image ->
                    if (!TextUtils.isEmpty(image)) {
                        val viewInfo = PhotoViewInfo(image)
                        // The bounds are read when the address arrives, not at tap time, so they
                        // reflect where the item currently is on screen.
                        val b = Rect()
                        itemView.getGlobalVisibleRect(b)
                        viewInfo.setBounds(b)
                        GPreviewBuilder.from(owner)
                            .setSingleData(viewInfo)
                            .setSingleFling(true)
                            .setIsScale(true)
                            .setCurrentIndex(0)
                            .setType(GPreviewBuilder.IndicatorType.Dot)
                            .start()
                    }
                }
            })
        dialog.addSheetItem(
            "删除", Color.BLACK,
            ActionSheetDialog.OnSheetItemClickListener {
                // This sheet asks for no confirmation; type, id and URL are handed straight to
                // doDeleteImage.
                owner.doDeleteImage(photo.photoType, photo.id, photo.photoUrl)
            })
        dialog.show()
    }
}
