package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.hm.library.ui.resource.round.RoundImageView
import com.ralnevan.chujian.expansion.showHead
import com.ralnevan.chujian.ui.helper.UIHelper

/**
 * Draws the loaded head URL only while ivHead's tag still equals index; sex picks the fallback
 * default head.
 */
class OnlineUserHeadCallback(val ivHead: RoundImageView, val index: Int, val sex: Int): Function1<String,Unit> {
   override fun invoke(headUrl: String) {
      // the view may have been reused for another user meanwhile
      if (ivHead.tag == index) {
         ivHead.showHead(headUrl, UIHelper.defaultHead(sex))
      }
   }
}
