// A stand-in for BaseRecyclerViewAdapterHelper 3.x's loadmore.BaseLoadMoreView (no usable jar here), written from the app's callers: gives the view of the load-more row.
package com.chad.library.adapter.base.loadmore;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class BaseLoadMoreView {
    /** The row shown below the data while load-more is on; an empty row unless overridden. */
    public View getRootView(ViewGroup parent) {
        return new FrameLayout(parent.getContext());
    }
}
