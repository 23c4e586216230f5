/*
 * Lists one friend's moments. newInstance stores type 3 and the friend's user id under
 * ArgumentUtil keys. setUIParams disables pull-to-refresh and lets load-more fire when a page
 * doesn't fill the list.
 */
package com.ralnevan.chujian.ui.activity.friend.detail

import android.os.Bundle
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.ui.activity.moment.MomentListFragment

/**
 * 朋友的动态列表
 */
class FriendMomentListFragment : MomentListFragment() {

  open override fun setUIParams() {
    // The base settings are applied first so the two overrides below take effect.
    super.setUIParams()
    setCanRefesh(false)
    setAutoLoadMoreIfNotFullPage(true)
  }

  companion object {
    fun newInstance(friendUserId: Int): FriendMomentListFragment {
      val fragment = FriendMomentListFragment()
      val bundle = Bundle()
      bundle.putInt(ArgumentUtil.TYPE, 3)
      bundle.putInt(ArgumentUtil.ID, friendUserId)
      fragment.arguments = bundle
      return fragment
    }
  }
}
