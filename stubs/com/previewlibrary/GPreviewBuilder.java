// A stand-in for com.previewlibrary.GPreviewBuilder, written from the app's callers: start() opens
// GPreviewActivity with the pictures' addresses and the current index as extras.
package com.previewlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.previewlibrary.enitity.IThumbViewInfo;

import java.util.ArrayList;
import java.util.List;

public final class GPreviewBuilder {
    public enum IndicatorType { Dot, Number }

    public static final String KEY_URLS = "imagePaths";
    public static final String KEY_POSITION = "position";
    public static final String KEY_SINGLE_FLING = "isSingleFling";
    public static final String KEY_SCALE = "isScale";
    public static final String KEY_TYPE = "type";

    private final Activity activity;
    private final Fragment fragment;
    private final Intent intent = new Intent();

    private GPreviewBuilder(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static GPreviewBuilder from(Activity activity) { return new GPreviewBuilder(activity, null); }

    public static GPreviewBuilder from(Fragment fragment) { return new GPreviewBuilder(null, fragment); }

    public <T extends IThumbViewInfo> GPreviewBuilder setData(List<T> list) {
        ArrayList<String> urls = new ArrayList<>();
        // Only the addresses are passed on; the bounds the library uses to zoom out of the
        // thumbnail are dropped.
        for (T info : list) urls.add(info.getUrl());
        intent.putStringArrayListExtra(KEY_URLS, urls);
        return this;
    }

    public <T extends IThumbViewInfo> GPreviewBuilder setSingleData(T info) {
        ArrayList<String> urls = new ArrayList<>();
        urls.add(info.getUrl());
        intent.putStringArrayListExtra(KEY_URLS, urls);
        return this;
    }

    public GPreviewBuilder setCurrentIndex(int index) { intent.putExtra(KEY_POSITION, index); return this; }

    public GPreviewBuilder setSingleFling(boolean singleFling) { intent.putExtra(KEY_SINGLE_FLING, singleFling); return this; }

    public GPreviewBuilder setIsScale(boolean scale) { intent.putExtra(KEY_SCALE, scale); return this; }

    public GPreviewBuilder setType(IndicatorType type) { intent.putExtra(KEY_TYPE, type.name()); return this; }

    public void start() {
        Context context = activity != null ? activity : fragment.getContext();
        if (context == null) return;
        intent.setClass(context, GPreviewActivity.class);
        if (activity != null) activity.startActivity(intent);
        else fragment.startActivity(intent);
    }
}
