// A stand-in for com.bumptech.glide.load.Transformation, written from the app's callers:
// turns a decoded resource into a new one for a target size.
package com.bumptech.glide.load;

public interface Transformation<T> {
    T transform(T resource, int outWidth, int outHeight);
}
