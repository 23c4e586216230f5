// A stand-in for com.bumptech.glide.load.engine.DiskCacheStrategy, written from the app's callers.
// Nothing is cached on disk here; the value is only kept on the request.
package com.bumptech.glide.load.engine;

public final class DiskCacheStrategy {
    public static final DiskCacheStrategy ALL = new DiskCacheStrategy();

    private DiskCacheStrategy() { }
}
