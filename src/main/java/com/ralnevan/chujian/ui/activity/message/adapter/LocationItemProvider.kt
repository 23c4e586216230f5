/*
 * Renders a chat location message as an address line plus a static map thumbnail. When the address
 * is missing, it reverse-geocodes the coordinates asynchronously and writes the result back into
 * data. It then stores the re-serialized data through MessageDao, so later binds skip the search.
 * Subclasses supply only the view type and layout.
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView

import com.amap.api.services.geocoder.RegeocodeAddress
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.agora.video.R
import com.hm.amap.location.LocationController
import com.hm.amap.search.HMRegeocodeSearchListener
import com.hm.amap.search.PoiSearchController
import com.hm.library.expansion.then
import com.hm.library.util.GsonUtil
import com.ralnevan.chujian.db.dao.MessageDao
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.ui.helper.UIHelper

/**
 * 位置
 */
abstract class LocationItemProvider : BaseChatItemProvider() {
    override fun convert(holder: BaseViewHolder, item: MessageLocalData) {
        super.convert(holder, item)
        // Nothing is bound when data is null or either coordinate is exactly 0.0, so the views
        // keep what they showed before.
        if (data != null && data!!.get_lat() != 0.0 && data!!.get_lng() != 0.0) {
            val tvContent = holder.getView<TextView>(R.id.tv_content)
            if (TextUtils.isEmpty(data!!.addr)) {
                // The tag records the position this bind was for, and the callback checks it
                // before writing text.
                tvContent.setTag(holder.getAdapterPosition())
                PoiSearchController.regeocode(
                    data!!.get_lat(),
                    data!!.get_lng(),
                    object : HMRegeocodeSearchListener {
                        override fun onRegeocodeSearched(resultcode: Int, result: RegeocodeAddress?) {
                            // Only code 1000 with a non-null result is used. Any other outcome
                            // sets the placeholder [位置], which is not written to the database.
                            if (resultcode == 1000 && result != null) {
                                data?.apply {
                                    // When then yields null, ?: falls back to building, which may
                                    // itself be empty.
                                    addr = TextUtils.isEmpty(result.building).then(
                                        result.streetNumber?.street
                                    ) ?: result.building
                                }
                                // No building and no street leaves addr empty, so the full
                                // formatted address is used.
                                if (TextUtils.isEmpty(data?.addr)) data?.apply {
                                    addr = result.formatAddress
                                }
                                try {
                                    // Persisting by item.id makes the next bind take the else
                                    // branch. Serialization or database errors are swallowed, so
                                    // only the in-memory address remains.
                                    val  content = GsonUtil.toJson(data)
                                    MessageDao.getInstance().updateData(item.id , content)
                                } catch (e: Exception) {
                                }
                            } else data?.apply {
                                addr = "[位置]"
                            }
                            // Skips the write if the holder was rebound to another position during
                            // the search.
                            if (tvContent.getTag() == holder.getAdapterPosition()) {
                                tvContent.text = data?.addr
                            }
                        }
                    })
            } else {
                tvContent.text = data?.addr
            }
            val ivLocation = holder.getView<ImageView>(com.ralnevan.chujian.R.id.iv_location)
            // The map URL is built once and kept in location_image, with longitude passed before
            // latitude at 165dp by 102dp.
            if (TextUtils.isEmpty(data?.location_image)) data?.apply {
                location_image = LocationController.staticmap(
                    data!!.get_lng(),
                    data!!.get_lat(),
                    UIHelper.value_dp_165,
                    UIHelper.value_dp_102, 12, false
                )
            }
            try {
                Glide.with(ivLocation.context)
                    .load(data?.location_image)
                    .placeholder(com.ralnevan.chujian.R.mipmap.img_default)
                    .error(com.ralnevan.chujian.R.mipmap.img_default)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply(UIHelper.roundCorners_7)
                    .into(ivLocation)
            } catch (e: Exception) {
            }
        }
    }
}
