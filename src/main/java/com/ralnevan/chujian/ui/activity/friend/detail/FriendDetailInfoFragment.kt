/*
 * Shows a friend's profile: it writes age, zodiac, height, hobby tags and other text fields from a
 * UserInfo, and lists the gifts they received in a four-column grid. The fragment does not fetch
 * anything itself. Callers pass the user to refresh, which stores it and runs refreshUI. refreshUI
 * fills the views and hands giftList to loadCompleted, and the base list then renders each gift
 * through getItemView. The view must exist before refresh is called.
 */
package com.ralnevan.chujian.ui.activity.friend.detail

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.library.base.BaseListFragment
import com.hm.library.expansion.then
import com.hm.library.ui.resource.round.RoundCornerBorderTextView
import com.ralnevan.chujian.R
import com.ralnevan.chujian.expansion.showGift
import com.ralnevan.chujian.http.GiftData
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.ui.helper.UIHelper

/**
 * 个人资料
 */
class FriendDetailInfoFragment : BaseListFragment<GiftData>() {

    /**
     * Reading this before refresh has assigned it throws UninitializedPropertyAccessException.
     */
    lateinit var userInfo: UserInfo

    override fun setUIParams() {
        // Auto-load, refresh and load-more are off because the list is filled only through
        // refreshUI.
        setAutoLoad(false)
        setLayoutResID(R.layout.fragment_frient_personal_info)
        setItemResID(R.layout.item_gift_received)
        setCanRefesh(false)
        setCanLoadmore(false)
        setColumn(4)
    }

    fun refresh(user: UserInfo) {
        userInfo = user
        refreshUI()
    }

    override fun refreshUI() {
        requireView().findViewById<TextView>(R.id.tv_age).text = "${userInfo!!.age}岁"
        requireView().findViewById<TextView>(R.id.tv_zodiac).text = userInfo!!.zodiac
        requireView().findViewById<TextView>(R.id.tv_character).text = userInfo!!.character
        // A height of zero or less leaves whatever text the field already holds.
        if (userInfo!!.height > 0) requireView().findViewById<TextView>(R.id.tv_height).text = "${userInfo!!.height}cm"
        requireView().findViewById<TextView>(R.id.tv_figure).text = userInfo!!.figure
        requireView().findViewById<TextView>(R.id.tv_occupation).text = userInfo!!.occupation
        requireView().findViewById<TextView>(R.id.tv_intention).text = userInfo!!.intention
        requireView().findViewById<TextView>(R.id.tv_gift_count).text = "礼物(${userInfo!!.total_gifts})"
        val list = (userInfo!!.hobby == null).then(ArrayList<String>()) ?: userInfo!!.hobby!!
        val layout = requireView().findViewById<LinearLayout>(R.id.layout_hobby)
        // The layout holds a fixed pool of tag views, and child i shows hobby i. With 5 children
        // and 3 hobbies, children 0–2 are shown and 3–4 are hidden; hobbies beyond the child count
        // are not shown.
        for (i in 0 until layout.childCount) {
            val view = layout.getChildAt(i)
            if (i > list.size - 1) {
                view.visibility = View.GONE
                continue
            }
            (view as RoundCornerBorderTextView).apply {
                visibility = View.VISIBLE
                text = list[i]
                // The same random color is used for normal and pressed states, so a tag does not
                // change on press. updateUI then applies the colors.
                val color = UIHelper.randomColor
                setmBackgroundColor(color)
                setmBackgroundColorPressed(color)
                updateUI()
            }
        }
        // The gift list goes to the base list's adapter before the base refreshUI runs.
        loadCompleted(userInfo!!.giftList)
        super.refreshUI()
    }

    override fun getItemView(helper: BaseViewHolder, position: Int, item: GiftData) {
        helper.setText(R.id.tv_name, item.name)
        // The count is prefixed with X, so num 3 shows as "X3".
        helper.setText(R.id.tv_count, "X${item.num}")
        helper.getView<ImageView>(R.id.iv_head).showGift(item.giftId)
    }

}
