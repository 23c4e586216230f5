/*
 * When the message input gains focus, the chat scrolls to its bottom 100 ms later through the
 * input view's queue. Losing focus does nothing.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import android.view.View
import android.widget.EditText
import com.ralnevan.chujian.R

internal class EdInputFocusListener(private val voiceRoomActivity: VoiceRoomActivity) :
    View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            voiceRoomActivity.findViewById<EditText>(R.id.ed_input).postDelayed(
                { voiceRoomActivity.scrollToBottom() }, 100
            )
        }
    }

}
