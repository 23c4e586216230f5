// A stand-in for BaseRecyclerViewAdapterHelper 3.x's module.BaseLoadMoreModule (no usable jar here), written from the
// app's callers: a load-more row after the data; when it is bound (auto mode) or tapped after a failure, the listener
// is called once until loadMoreComplete/loadMoreEnd/loadMoreFail reports back.
package com.chad.library.adapter.base.module;

import android.os.Handler;
import android.os.Looper;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView;

public class BaseLoadMoreModule {
    public enum LoadMoreStatus { Complete, Loading, Fail, End }

    private final BaseQuickAdapter<?, ?> mAdapter;
    private OnLoadMoreListener mLoadMoreListener;
    private LoadMoreStatus mStatus = LoadMoreStatus.Complete;
    private boolean mEnableLoadMore;
    private boolean mAutoLoadMore = true;
    private boolean mEnableLoadMoreIfNotFullPage = true;
    private boolean mLoadEndMoreGone;
    private int mPreLoadNumber = 1;
    private BaseLoadMoreView mLoadMoreView = new BaseLoadMoreView() { };

    public BaseLoadMoreModule(BaseQuickAdapter<?, ?> adapter) {
        mAdapter = adapter;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
        setEnableLoadMore(true);
    }

    public boolean isEnableLoadMore() { return mEnableLoadMore; }
    public void setEnableLoadMore(boolean enable) {
        boolean had = hasLoadMoreView();
        mEnableLoadMore = enable;
        if (had != hasLoadMoreView()) mAdapter.notifyDataSetChanged();
    }
    public boolean isAutoLoadMore() { return mAutoLoadMore; }
    public void setAutoLoadMore(boolean autoLoadMore) { mAutoLoadMore = autoLoadMore; }
    public boolean isEnableLoadMoreIfNotFullPage() { return mEnableLoadMoreIfNotFullPage; }
    public void setEnableLoadMoreIfNotFullPage(boolean enable) { mEnableLoadMoreIfNotFullPage = enable; }
    public int getPreLoadNumber() { return mPreLoadNumber; }
    public void setPreLoadNumber(int preLoadNumber) { if (preLoadNumber > 1) mPreLoadNumber = preLoadNumber; }
    public BaseLoadMoreView getLoadMoreView() { return mLoadMoreView; }
    public void setLoadMoreView(BaseLoadMoreView view) { mLoadMoreView = view; }
    public LoadMoreStatus getLoadMoreStatus() { return mStatus; }
    public boolean isLoading() { return mStatus == LoadMoreStatus.Loading; }

    public boolean hasLoadMoreView() {
        if (mLoadMoreListener == null || !mEnableLoadMore) return false;
        if (mStatus == LoadMoreStatus.End && mLoadEndMoreGone) return false;
        return !mAdapter.getData().isEmpty();
    }

    public int getLoadMoreViewPosition() {
        return mAdapter.getHeaderLayoutCount() + mAdapter.getData().size() + mAdapter.getFooterLayoutCount();
    }

    /** Called for every bound row: the rows near the end start a load when auto load-more is on. */
    public void autoLoadMore(int position) {
        if (!mAutoLoadMore || !hasLoadMoreView() || mStatus != LoadMoreStatus.Complete) return;
        if (position < mAdapter.getItemCount() - mPreLoadNumber) return;
        mStatus = LoadMoreStatus.Loading;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mLoadMoreListener != null) mLoadMoreListener.onLoadMore();
        });
    }

    /** A tap on the load-more row after a failure (or in manual mode) loads again. */
    public void loadMoreToLoading() {
        if (mStatus == LoadMoreStatus.Loading || mLoadMoreListener == null) return;
        mStatus = LoadMoreStatus.Loading;
        mLoadMoreListener.onLoadMore();
    }

    public void loadMoreComplete() {
        if (!hasLoadMoreView()) return;
        mStatus = LoadMoreStatus.Complete;
    }

    public void loadMoreEnd(boolean gone) {
        if (!hasLoadMoreView()) return;
        mLoadEndMoreGone = gone;
        mStatus = LoadMoreStatus.End;
        if (gone) mAdapter.notifyDataSetChanged();
    }

    public void loadMoreEnd() { loadMoreEnd(false); }

    public void loadMoreFail() {
        if (!hasLoadMoreView()) return;
        mStatus = LoadMoreStatus.Fail;
    }

    /** New data replaced the list: loading may start again. */
    public void reset() {
        if (mLoadMoreListener == null) return;
        mStatus = LoadMoreStatus.Complete;
    }
}
