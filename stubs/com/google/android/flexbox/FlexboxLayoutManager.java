// A stand-in for com.google.android.flexbox.FlexboxLayoutManager (Flexbox has no usable jar here), written from the
// app's callers: keeps the flex settings; the RecyclerView stand-in stacks the item views as a LinearLayoutManager's.
package com.google.android.flexbox;

import android.content.Context;
import androidx.recyclerview.widget.LinearLayoutManager;

public class FlexboxLayoutManager extends LinearLayoutManager {
    private int mFlexDirection = FlexDirection.ROW;
    private int mFlexWrap = FlexWrap.WRAP;
    private int mJustifyContent = JustifyContent.FLEX_START;

    public FlexboxLayoutManager(Context context) { super(context); }

    public int getFlexDirection() { return mFlexDirection; }
    public void setFlexDirection(int flexDirection) { mFlexDirection = flexDirection; }
    public int getFlexWrap() { return mFlexWrap; }
    public void setFlexWrap(int flexWrap) { mFlexWrap = flexWrap; }
    public int getJustifyContent() { return mJustifyContent; }
    public void setJustifyContent(int justifyContent) { mJustifyContent = justifyContent; }
}
