// A stand-in for com.google.android.flexbox.FlexDirection (Flexbox has no usable jar here), written from the app's callers.
package com.google.android.flexbox;

public interface FlexDirection {
    int ROW = 0;
}
