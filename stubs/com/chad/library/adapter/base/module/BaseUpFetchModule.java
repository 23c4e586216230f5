// A stand-in for BaseRecyclerViewAdapterHelper 3.x's module.BaseUpFetchModule (no usable jar here), written from the
// app's callers: when the first rows are bound, up-fetch is on and none is running, it calls the listener.
package com.chad.library.adapter.base.module;

import android.os.Handler;
import android.os.Looper;
import com.chad.library.adapter.base.listener.OnUpFetchListener;

public class BaseUpFetchModule {
    private OnUpFetchListener mUpFetchListener;
    private boolean mUpFetchEnable;
    private boolean mUpFetching;
    private int mStartUpFetchPosition = 1;
    private boolean mPosted;

    public void setOnUpFetchListener(OnUpFetchListener listener) { mUpFetchListener = listener; }

    public boolean isUpFetchEnable() { return mUpFetchEnable; }
    public void setUpFetchEnable(boolean enable) { mUpFetchEnable = enable; }
    public boolean isUpFetching() { return mUpFetching; }
    public void setUpFetching(boolean upFetching) { mUpFetching = upFetching; }
    public int getStartUpFetchPosition() { return mStartUpFetchPosition; }
    public void setStartUpFetchPosition(int position) { mStartUpFetchPosition = position; }

    /** Called for every bound row; the listener runs on the main looper after binding. */
    public void autoUpFetch(int position) {
        if (!mUpFetchEnable || mUpFetching || mUpFetchListener == null || position > mStartUpFetchPosition || mPosted) return;
        mPosted = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            mPosted = false;
            if (mUpFetchEnable && !mUpFetching && mUpFetchListener != null) mUpFetchListener.onUpFetch();
        });
    }
}
