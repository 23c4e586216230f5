/*
 * Fills a NineGridView with image URLs, hiding it when there are none, and opens a full-screen
 * preview through GPreviewBuilder when an image is tapped. Empty strings are dropped both from the
 * grid and from the list handed to the preview, so a tapped position indexes the same image in
 * each. Before the preview starts, computeBoundsBackward reads each grid child's on-screen
 * rectangle into the matching PhotoViewInfo for the opening animation.
 */
package com.ralnevan.chujian.ui.helper

import android.app.Activity
import android.graphics.Rect
import android.text.TextUtils
import android.view.View
import com.lwkandroid.widget.ninegridview.NineGirdImageContainer
import com.lwkandroid.widget.ninegridview.NineGridBean
import com.lwkandroid.widget.ninegridview.NineGridView
import com.previewlibrary.GPreviewBuilder
import com.ralnevan.chujian.ui.bean.PhotoViewInfo

object NineGridViewHelper {

    fun initPhotoLayout(activity: Activity?, mNineGridView: NineGridView, photos: List<String>? = null) {
        // A null or empty list hides the grid and leaves its previous loader, listener and data
        // untouched.
        if (photos.isNullOrEmpty()) {
            mNineGridView.visibility = View.GONE
        } else {
            mNineGridView.visibility = View.VISIBLE
            mNineGridView.setImageLoader(UIHelper.nineGridImageLoader)
            mNineGridView.setOnItemClickListener(object : NineGridView.onItemClickListener {
                override fun onNineGirdAddMoreClick(dValue: Int) {}

                override fun onNineGirdItemDeleted(position: Int, gridBean: NineGridBean?, imageContainer: NineGirdImageContainer?) {}

                override fun onNineGirdItemClick(position: Int, gridBean: NineGridBean?, imageContainer: NineGirdImageContainer?) {
                    // Filtering here matches the filtering used for the grid data below, keeping
                    // position aligned.
                    showPreview(activity, mNineGridView, photos.filter { !TextUtils.isEmpty(it) }, position)
                }
            })
            val list = mutableListOf<NineGridBean>()
            for (photo in photos) {
                if (!TextUtils.isEmpty(photo)) list.add(NineGridBean(photo))
            }
            mNineGridView.setDataList(list)
        }
    }

    fun showPreview(activity: Activity?, gridViwe: NineGridView, fileList: List<String>, position: Int = 0) {
        activity ?: return
        val mPreviewInfoList = parseToPhotoViewInfo(fileList)
        // The preview opens only if bounds were found for every image; any failure leaves the tap
        // without effect.
        if (computeBoundsBackward(gridViwe, mPreviewInfoList)) {//动画所需参数
            GPreviewBuilder.from(activity)
                .setData(mPreviewInfoList)
                .setSingleFling(true)
                .setIsScale(true)
                .setCurrentIndex(position)
                .setType(GPreviewBuilder.IndicatorType.Dot)
                .start()
        }
    }

    private fun parseToPhotoViewInfo(fileList: List<String>): java.util.ArrayList<PhotoViewInfo> {
        val mPreviewInfoList = java.util.ArrayList<PhotoViewInfo>()
        for (file in fileList) {
            mPreviewInfoList.add(PhotoViewInfo(file))
        }
        return mPreviewInfoList
    }

    /**
     * 计算每张图片在屏幕上的位置
     */
    private fun computeBoundsBackward(gridView: NineGridView, mPreviewInfoList: List<PhotoViewInfo>): Boolean {
        var result = true
        for (i in mPreviewInfoList.indices) {
            try {
                // Child i is paired with image i; if the grid has fewer children, getChildAt
                // returns null and the resulting exception marks the whole result false.
                val itemView = gridView.getChildAt(i)
                val bounds = Rect()
                itemView.getGlobalVisibleRect(bounds)
                mPreviewInfoList[i].bounds = bounds
                mPreviewInfoList[i].url = mPreviewInfoList[i].url
            } catch (e: Exception) {
                e.printStackTrace()
                result = false
            }
        }
        return result
    }
}
