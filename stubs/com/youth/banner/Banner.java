// A stand-in for com.youth.banner.Banner (2.x), written from the app's callers: one ImageView page
// per item, bound through the adapter; the first page shows, a tap on a page calls the listener.
package com.youth.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;

public class Banner extends FrameLayout {
    private BannerImageAdapter<?> adapter;
    private CircleIndicator indicator;
    private OnBannerListener listener;
    private int currentItem;

    public Banner(Context context) { super(context); }

    public Banner(Context context, AttributeSet attrs) { super(context, attrs); }

    public BannerImageAdapter<?> getAdapter() { return adapter; }

    /**
     * Pages are stacked and switched only by visibility: no swiping, looping or automatic turning,
     * which the library's banner does by default.
     */
    public void setAdapter(BannerImageAdapter<?> adapter) {
        this.adapter = adapter;
        removeAllViews();
        int size = adapter.getRealCount();
        for (int i = 0; i < size; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            adapter.bind(new BannerImageHolder(imageView), i);
            final int position = i;
            imageView.setOnClickListener(v -> {
                if (listener != null) listener.OnBannerClick(this.adapter.getData(position), position);
            });
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        setCurrentItem(0);
        if (indicator != null) indicator.setCount(size);
    }

    public int getCurrentItem() { return currentItem; }

    public void setCurrentItem(int item) {
        currentItem = item;
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setVisibility(i == item ? View.VISIBLE : View.GONE);
        if (indicator != null) indicator.setCurrent(item);
    }

    /**
     * The indicator only gets count and position and is never added as a child; the library
     * attaches it to the banner.
     */
    public Banner setIndicator(CircleIndicator indicator) {
        this.indicator = indicator;
        indicator.setCount(adapter == null ? 0 : adapter.getRealCount());
        indicator.setCurrent(currentItem);
        return this;
    }

    public Banner setIndicatorSelectedColor(int color) {
        if (indicator != null) indicator.setSelectedColor(color);
        return this;
    }

    public Banner setIndicatorNormalColor(int color) {
        if (indicator != null) indicator.setNormalColor(color);
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        this.listener = listener;
        return this;
    }
}
