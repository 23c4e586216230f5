// A stand-in for com.bumptech.glide.request.BaseRequestOptions, written from the app's callers:
// the options a request keeps (placeholder, error image, size, transformations).
package com.bumptech.glide.request;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseRequestOptions<T extends BaseRequestOptions<T>> {
    protected int placeholderId;
    protected int errorId;
    protected int overrideWidth = -1;
    protected int overrideHeight = -1;
    protected boolean skipMemoryCache;
    protected DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.ALL;
    protected final List<Transformation<Bitmap>> transformations = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private T self() { return (T) this; }

    public T placeholder(int resourceId) { placeholderId = resourceId; return self(); }

    public T error(int resourceId) { errorId = resourceId; return self(); }

    public T override(int width, int height) { overrideWidth = width; overrideHeight = height; return self(); }

    public T dontAnimate() { return self(); }

    public T skipMemoryCache(boolean skip) { skipMemoryCache = skip; return self(); }

    public T diskCacheStrategy(DiskCacheStrategy strategy) { diskCacheStrategy = strategy; return self(); }

    @SafeVarargs
    public final T transform(Transformation<Bitmap>... list) {
        transformations.clear();
        transformations.addAll(Arrays.asList(list));
        return self();
    }

    /**
     * An option counts as set here only when it is nonzero, positive or true, and the disk cache
     * strategy is never copied, whereas Glide copies every option the other request set, the disk
     * cache strategy included.
     */
    public T apply(BaseRequestOptions<?> o) {
        if (o.placeholderId != 0) placeholderId = o.placeholderId;
        if (o.errorId != 0) errorId = o.errorId;
        if (o.overrideWidth > 0) { overrideWidth = o.overrideWidth; overrideHeight = o.overrideHeight; }
        if (o.skipMemoryCache) skipMemoryCache = true;
        if (!o.transformations.isEmpty()) {
            transformations.clear();
            transformations.addAll(o.transformations);
        }
        return self();
    }
}
