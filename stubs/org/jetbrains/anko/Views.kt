// A stand-in for Anko's find and imageResource extensions (Anko has no jar here), written from the app's callers.
package org.jetbrains.anko

import android.view.View
import android.widget.ImageView

inline fun <reified T : View> View.find(id: Int): T = findViewById(id) as T

var ImageView.imageResource: Int
    @Deprecated("Property does not have a getter", level = DeprecationLevel.ERROR)
    get() = throw UnsupportedOperationException("Property does not have a getter")
    set(v) = setImageResource(v)
