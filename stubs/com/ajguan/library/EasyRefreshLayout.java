// A stand-in for com.ajguan.library.EasyRefreshLayout, written from the app's callers:
// a FrameLayout around the list; autoRefresh shows the header and calls back onRefreshing,
// refreshComplete hides it again.
package com.ajguan.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles no touch, so pulling down never starts a refresh and onLoadMore is never called, unlike
 * the library, whose drag gestures trigger both; only autoRefresh starts a refresh here, and
 * setLoadMoreModel has no effect.
 */
public class EasyRefreshLayout extends FrameLayout {
    public interface EasyEvent {
        void onRefreshing();

        void onLoadMore();
    }

    private final List<EasyEvent> events = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View headerView;
    private LoadModel loadMoreModel = LoadModel.COMMON_MODEL;
    private boolean refreshing;

    public EasyRefreshLayout(Context context) { super(context); }

    public EasyRefreshLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public void addEasyEvent(EasyEvent event) { events.add(event); }

    public void setLoadMoreModel(LoadModel model) { loadMoreModel = model; }

    public LoadModel getLoadMoreModel() { return loadMoreModel; }

    public boolean isRefreshing() { return refreshing; }

    public void setRefreshHeadView(View view) {
        if (headerView != null) removeView(headerView);
        headerView = view;
        view.setVisibility(View.GONE);
        addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void autoRefresh(long duration) {
        handler.postDelayed(() -> {
            refreshing = true;
            if (headerView != null) {
                headerView.setVisibility(View.VISIBLE);
                if (headerView instanceof IRefreshHeader) ((IRefreshHeader) headerView).refreshing();
            }
            for (EasyEvent event : new ArrayList<>(events)) event.onRefreshing();
        }, Math.max(0, duration));
    }

    public void autoRefresh() { autoRefresh(0); }

    public void refreshComplete() {
        refreshing = false;
        if (headerView != null) {
            if (headerView instanceof IRefreshHeader) {
                ((IRefreshHeader) headerView).complete();
                ((IRefreshHeader) headerView).reset();
            }
            headerView.setVisibility(View.GONE);
        }
    }
}
