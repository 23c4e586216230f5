// A stand-in for com.youth.banner.holder.BannerImageHolder, written from the app's callers.
package com.youth.banner.holder;

import android.widget.ImageView;

public class BannerImageHolder {
    public ImageView imageView;

    public BannerImageHolder(ImageView view) { this.imageView = view; }
}
