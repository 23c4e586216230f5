// A stand-in for BaseRecyclerViewAdapterHelper 3.x's listener.OnItemLongClickListener (no usable jar here), written from the app's callers.
package com.chad.library.adapter.base.listener;

import android.view.View;
import com.chad.library.adapter.base.BaseQuickAdapter;

public interface OnItemLongClickListener {
    boolean onItemLongClick(BaseQuickAdapter<?, ?> adapter, View view, int position);
}
