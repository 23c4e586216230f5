package com.hm.library.ui.resource.recyclerView

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * The app's vertical list layout manager.
 */
open class HMLinearLayoutManager(context: Context?) : LinearLayoutManager(context)
