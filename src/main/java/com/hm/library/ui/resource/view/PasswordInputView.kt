/*
 * An EditText limited to four numeric characters shown as password input. It reports the text to
 * its InputListener each time the text reaches that length. The LengthFilter caps the text, and
 * the TextWatcher checks the length after every change.
 */
package com.hm.library.ui.resource.view

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText

/**
 * A 4-digit password field; the listener is told once all digits have been entered.
 */
class PasswordInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle) :
    EditText(context, attrs, defStyleAttr) {

    interface InputListener {
        fun onInputCompleted(s: String)
    }

    private val length = 4
    private var inputListener: InputListener? = null

    init {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // Replaces any filters set from XML.
        filters = arrayOf(InputFilter.LengthFilter(length))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Fires on every change that leaves exactly four characters, so deleting and
                // retyping the last digit reports again. Nothing is reported before
                // setInputListener is called.
                if (s != null && s.length == length) inputListener?.onInputCompleted(s.toString())
            }
        })
    }

    fun setInputListener(listener: InputListener) {
        inputListener = listener
    }
}
