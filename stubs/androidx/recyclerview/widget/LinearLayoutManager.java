// A stand-in for androidx.recyclerview.widget.LinearLayoutManager (androidx has no jar here), written from the app's
// callers: orientation and scroll position; RecyclerView stacks the item views itself.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private int mOrientation;
    private boolean mReverseLayout;
    private boolean mStackFromEnd;

    public LinearLayoutManager(Context context) { this(context, VERTICAL, false); }
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        mOrientation = orientation;
        mReverseLayout = reverseLayout;
    }

    @Override
    int getLayoutOrientation() { return mOrientation; }

    public int getOrientation() { return mOrientation; }
    public void setOrientation(int orientation) {
        mOrientation = orientation;
        if (mRecyclerView != null) mRecyclerView.setOrientation(orientation);
    }
    public boolean getReverseLayout() { return mReverseLayout; }
    /**
     * These flags are only stored, and items are stacked in adapter order from the start, unlike
     * the library, which reverses or end-aligns them.
     */
    public void setReverseLayout(boolean reverseLayout) { mReverseLayout = reverseLayout; }
    public boolean getStackFromEnd() { return mStackFromEnd; }
    public void setStackFromEnd(boolean stackFromEnd) { mStackFromEnd = stackFromEnd; }

    public void scrollToPositionWithOffset(int position, int offset) {
        mPendingPosition = position;
        if (mRecyclerView != null) mRecyclerView.scrollToChild(position, offset);
    }

    /** The first bound item whose view reaches past the scrolled edge. */
    public int findFirstVisibleItemPosition() {
        if (mRecyclerView == null) return RecyclerView.NO_POSITION;
        int n = mRecyclerView.boundCount();
        boolean vertical = mOrientation == VERTICAL;
        int edge = vertical ? mRecyclerView.getScrollY() : mRecyclerView.getScrollX();
        for (int i = 0; i < n; i++) {
            View v = mRecyclerView.findViewHolderForAdapterPosition(i).itemView;
            if ((vertical ? v.getBottom() : v.getRight()) > edge) return i;
        }
        return n > 0 ? n - 1 : RecyclerView.NO_POSITION;
    }

    /**
     * This returns the last bound item, which may lie past the visible edge, while the library
     * checks each child's bounds.
     */
    public int findLastVisibleItemPosition() {
        if (mRecyclerView == null) return RecyclerView.NO_POSITION;
        return mRecyclerView.boundCount() - 1;
    }
}
