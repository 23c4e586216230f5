// A stand-in for com.ajguan.library.IRefreshHeader, written from the app's callers.
package com.ajguan.library;

public interface IRefreshHeader {
    void reset();

    void pull();

    void refreshing();

    void onPositionChange(float currentOffsetDistance, float lastOffsetDistance, float canRefreshOffsetDistance, boolean isTouch, State state);

    void complete();
}
