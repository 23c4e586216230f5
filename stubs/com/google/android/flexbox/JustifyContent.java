// A stand-in for com.google.android.flexbox.JustifyContent (Flexbox has no usable jar here), written from the app's callers.
package com.google.android.flexbox;

public interface JustifyContent {
    int FLEX_START = 0;
}
