// A stand-in for BaseRecyclerViewAdapterHelper 3.x's listener.OnLoadMoreListener (no usable jar here), written from the app's callers.
package com.chad.library.adapter.base.listener;

public interface OnLoadMoreListener {
    void onLoadMore();
}
