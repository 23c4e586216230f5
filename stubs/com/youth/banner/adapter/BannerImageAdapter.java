// A stand-in for com.youth.banner.adapter.BannerImageAdapter, written from the app's callers.
package com.youth.banner.adapter;

import com.youth.banner.holder.BannerImageHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies the given list, null giving none, and binds items through onBindView.
 */
public abstract class BannerImageAdapter<T> {
    private final List<T> data = new ArrayList<>();

    public BannerImageAdapter(List<T> data) {
        if (data != null) this.data.addAll(data);
    }

    public abstract void onBindView(BannerImageHolder holder, T data, int position, int size);

    public int getRealCount() { return data.size(); }

    public T getData(int position) { return data.get(position); }

    public void bind(BannerImageHolder holder, int position) {
        onBindView(holder, data.get(position), position, data.size());
    }
}
