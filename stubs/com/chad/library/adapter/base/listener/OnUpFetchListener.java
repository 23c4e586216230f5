// A stand-in for BaseRecyclerViewAdapterHelper 3.x's listener.OnUpFetchListener (no usable jar here), written from the app's callers.
package com.chad.library.adapter.base.listener;

public interface OnUpFetchListener {
    void onUpFetch();
}
