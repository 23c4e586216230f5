/*
 * On gaining focus, posts an InitUiScrollRunnable on ed_input to scroll the chat to the bottom 100
 * ms later. Losing focus does nothing.
 */
package com.ralnevan.chujian.ui.activity.message

import android.view.View
import android.widget.EditText
import com.ralnevan.chujian.R

internal class InitUiFocusListener internal constructor(internal val activity: ChatActivity) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            activity.findViewById<EditText>(R.id.ed_input).postDelayed(InitUiScrollRunnable(this), 100)
        }
    }
}
