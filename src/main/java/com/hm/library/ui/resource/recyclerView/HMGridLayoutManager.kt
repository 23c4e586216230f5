package com.hm.library.ui.resource.recyclerView

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * The app's grid layout manager.
 */
open class HMGridLayoutManager(context: Context?, spanCount: Int) : GridLayoutManager(context, spanCount)
