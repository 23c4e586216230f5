/*
 * Binds each item by passing holder, header-free position and item to the owning BaseListFragment;
 * with no fragment set, nothing is bound.
 */
package com.hm.library.base

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder

open class HMAdapter<T>(itemResID: Int, list: MutableList<T>? = null) :
    BaseQuickAdapter<T, BaseViewHolder>(itemResID, list),
    LoadMoreModule {

    var fragment: BaseListFragment<T>? = null
    override fun convert(holder: BaseViewHolder, item: T) {

        // Headers are excluded: adapterPosition 3 with one header gives position 2.
        getItemView(holder, holder.adapterPosition - headerLayoutCount, item)
    }

    //可重写自行处理，默认交给fragment处理
    open fun getItemView(holder: BaseViewHolder, position: Int, item: T) {
        fragment?.getItemView(holder, position, item)

    }
}
