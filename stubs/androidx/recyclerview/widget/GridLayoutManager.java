// A stand-in for androidx.recyclerview.widget.GridLayoutManager (androidx has no jar here), written from the app's
// callers: keeps the span count; the item views are stacked like a LinearLayoutManager's.
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private int mSpanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        mSpanCount = spanCount;
    }

    public int getSpanCount() { return mSpanCount; }
    public void setSpanCount(int spanCount) { mSpanCount = spanCount; }
}
