// A stand-in for com.google.android.flexbox.FlexWrap (Flexbox has no usable jar here), written from the app's callers.
package com.google.android.flexbox;

public interface FlexWrap {
    int WRAP = 1;
}
