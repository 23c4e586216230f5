// A stand-in for BaseRecyclerViewAdapterHelper 3.x's listener.OnItemChildLongClickListener (no usable jar here), written from the app's callers.
package com.chad.library.adapter.base.listener;

import android.view.View;
import com.chad.library.adapter.base.BaseQuickAdapter;

public interface OnItemChildLongClickListener {
    boolean onItemChildLongClick(BaseQuickAdapter<?, ?> adapter, View view, int position);
}
