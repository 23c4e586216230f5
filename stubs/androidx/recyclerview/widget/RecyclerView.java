// A stand-in for androidx.recyclerview.widget.RecyclerView (androidx has no jar here), written from the app's callers:
// a vertical (or, for a horizontal LinearLayoutManager, horizontal) LinearLayout that creates and binds item views
// through the adapter only for the positions its measured size shows from the top down to its scroll offset (a grid's
// span of them side by side; all of them, up to MAX_BOUND, where its size is unbounded); scrollToPosition,
// smoothScrollToPosition and scrollBy scroll it and bind the rows that come into view. It rebinds them on every notify*
// call.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerView extends LinearLayout {
    public static final int NO_POSITION = -1;
    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
    public static final int VERTICAL = LinearLayout.VERTICAL;
    /** Where its size is unbounded, at most this many items get views (an adapter may report Integer.MAX_VALUE). */
    public static final int MAX_BOUND = 100;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    private ItemAnimator mItemAnimator = new SimpleItemAnimator() { };
    private final ArrayList<ViewHolder> mHolders = new ArrayList<>();
    private boolean mBinding;
    private boolean mDirty;
    /** The position a scrollToPosition asked for, shown at the next layout; its offset from the top. */
    private int mPending = NO_POSITION;
    private int mPendingOffset;
    /** The length of the bound rows along the list, from the last measure. */
    private int mContent;

    public RecyclerView(Context context) { this(context, null); }
    public RecyclerView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public Adapter getAdapter() { return mAdapter; }

    public void setAdapter(Adapter adapter) {
        if (mAdapter == adapter) return;
        if (mAdapter != null) {
            mAdapter.mRecyclerViews.remove(this);
            mAdapter.onDetachedFromRecyclerView(this);
        }
        removeAllViews();
        mHolders.clear();
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerViews.add(this);
            adapter.onAttachedToRecyclerView(this);
        }
        rebuild();
    }

    public LayoutManager getLayoutManager() { return mLayout; }

    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        if (layout != null) {
            layout.mRecyclerView = this;
            setOrientation(layout.getLayoutOrientation());
        }
    }

    public ItemAnimator getItemAnimator() { return mItemAnimator; }
    public void setItemAnimator(ItemAnimator animator) { mItemAnimator = animator; }
    public void setHasFixedSize(boolean hasFixedSize) { }

    public void scrollToPosition(int position) {
        if (mLayout != null) mLayout.scrollToPosition(position);
        else scrollToChild(position, 0);
    }

    public void smoothScrollToPosition(int position) { scrollToPosition(position); }

    /** Shows [position] [offset] pixels from the top at the next layout, binding the rows up to it and the ones it brings into view. */
    void scrollToChild(int position, int offset) {
        if (position < 0) return;
        mPending = position;
        mPendingOffset = offset;
        requestLayout();
    }

    /** A drag of the list: it moves by the distance, and the next layout binds what comes into view and stops at the end. */
    @Override
    public void scrollBy(int x, int y) {
        if (vertical()) scrollTo(0, Math.max(0, getScrollY() + y));
        else scrollTo(Math.max(0, getScrollX() + x), 0);
        requestLayout();
    }

    private boolean vertical() { return getOrientation() == VERTICAL; }

    /** Where bound row [position] starts along the list, from the measured sizes. */
    private int offsetOf(int position) {
        int offset = vertical() ? getPaddingTop() : getPaddingLeft();
        for (int i = 0; i < position && i < mHolders.size(); i++) {
            View v = mHolders.get(i).itemView;
            if (v.getVisibility() == GONE) continue;
            MarginLayoutParams lp = v.getLayoutParams() instanceof MarginLayoutParams ? (MarginLayoutParams) v.getLayoutParams() : null;
            offset += vertical() ? v.getMeasuredHeight() + (lp == null ? 0 : lp.topMargin + lp.bottomMargin)
                    : v.getMeasuredWidth() + (lp == null ? 0 : lp.leftMargin + lp.rightMargin);
        }
        return offset;
    }

    /** Rows are measured at their own length along the list; rows are bound until they fill the size up to the scroll offset, and rows past the adapter's count are dropped. */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        boolean vertical = vertical();
        int spec = vertical ? heightSpec : widthSpec;
        int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        boolean bounded = MeasureSpec.getMode(spec) != MeasureSpec.UNSPECIFIED;
        int size = MeasureSpec.getSize(spec);
        int span = mLayout instanceof GridLayoutManager ? ((GridLayoutManager) mLayout).getSpanCount() : 1;
        int count = mAdapter == null ? 0 : mAdapter.getItemCount();
        if (mHolders.size() > count) bindRows(count);
        while (true) {
            super.onMeasure(vertical ? widthSpec : free, vertical ? free : heightSpec);
            mContent = vertical ? getMeasuredHeight() : getMeasuredWidth();
            int total = mAdapter == null ? 0 : bounded ? mAdapter.getItemCount() : Math.min(mAdapter.getItemCount(), MAX_BOUND);
            int bound = mHolders.size();
            if (bound >= total) break;
            int want = (vertical ? getScrollY() : getScrollX()) + size;
            if (mPending != NO_POSITION) want = bound <= mPending ? Integer.MAX_VALUE : offsetOf(mPending) - mPendingOffset + size;
            if (bounded && mContent >= (long) want * span) break;
            bindRows(bounded ? bound + 1 : total);
        }
        int length = resolveSize(mContent, spec);
        setMeasuredDimension(vertical ? getMeasuredWidth() : length, vertical ? length : getMeasuredHeight());
    }

    /** Scrolls to the asked position, and never past the end of the bound rows. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        boolean vertical = vertical();
        int max = Math.max(0, mContent - (vertical ? b - t : r - l));
        int to = vertical ? getScrollY() : getScrollX();
        if (mPending != NO_POSITION) to = offsetOf(Math.min(mPending, mHolders.size())) - mPendingOffset;
        mPending = NO_POSITION;
        to = Math.max(0, Math.min(to, max));
        if (to != (vertical ? getScrollY() : getScrollX())) scrollTo(vertical ? 0 : to, vertical ? to : 0);
    }

    /** The holder bound at an adapter position, or null when it has no view. */
    public ViewHolder findViewHolderForAdapterPosition(int position) {
        return position >= 0 && position < mHolders.size() ? mHolders.get(position) : null;
    }

    public ViewHolder findViewHolderForLayoutPosition(int position) { return findViewHolderForAdapterPosition(position); }

    public int getChildAdapterPosition(View child) {
        for (ViewHolder h : mHolders) if (h.itemView == child) return h.mPosition;
        return NO_POSITION;
    }

    int boundCount() { return mHolders.size(); }

    /** Rebinds the rows that were in view for the adapter's current items; the next measure binds any more that fit. */
    void rebuild() {
        int shown = 0;
        int end = (vertical() ? getScrollY() + getHeight() : getScrollX() + getWidth());
        while (shown < mHolders.size() && (vertical() ? mHolders.get(shown).itemView.getTop() : mHolders.get(shown).itemView.getLeft()) < end) shown++;
        bindRows(shown);
        requestLayout();
    }

    /** Creates, reuses and binds item views for the first [limit] of the adapter's current items. */
    private void bindRows(int limit) {
        if (mBinding) { mDirty = true; return; }
        mBinding = true;
        try {
            int rounds = 0;
            do {
                mDirty = false;
                int count = mAdapter == null ? 0 : Math.min(mAdapter.getItemCount(), limit);
                for (int pos = 0; pos < count; pos++) {
                    int type = mAdapter.getItemViewType(pos);
                    ViewHolder h = pos < mHolders.size() ? mHolders.get(pos) : null;
                    if (h == null || h.mItemViewType != type) {
                        ViewHolder nh = mAdapter.onCreateViewHolder(this, type);
                        nh.mItemViewType = type;
                        nh.mOwner = this;
                        if (nh.itemView.getParent() instanceof ViewGroup) ((ViewGroup) nh.itemView.getParent()).removeView(nh.itemView);
                        if (h != null) {
                            removeView(h.itemView);
                            h.mPosition = NO_POSITION;
                            mHolders.set(pos, nh);
                        } else {
                            mHolders.add(nh);
                        }
                        addView(nh.itemView, pos);
                        h = nh;
                    }
                    h.mPosition = pos;
                    mAdapter.onBindViewHolder(h, pos, Collections.emptyList());
                    if (mDirty) break;
                }
                if (mDirty) continue;
                while (mHolders.size() > count) {
                    ViewHolder h = mHolders.remove(mHolders.size() - 1);
                    h.mPosition = NO_POSITION;
                    removeView(h.itemView);
                }
            } while (mDirty && ++rounds < 10);
        } finally {
            mBinding = false;
        }
    }

    void rebind(int start, int count, Object payload) {
        if (mBinding) { mDirty = true; return; }
        int end = Math.min(start + count, mHolders.size());
        for (int pos = Math.max(0, start); pos < end; pos++) {
            if (mAdapter.getItemViewType(pos) != mHolders.get(pos).mItemViewType) { rebuild(); return; }
        }
        mBinding = true;
        try {
            for (int pos = Math.max(0, start); pos < end; pos++) {
                ViewHolder h = mHolders.get(pos);
                h.mPosition = pos;
                mAdapter.onBindViewHolder(h, pos, payload == null ? Collections.emptyList() : Collections.singletonList(payload));
            }
        } finally {
            mBinding = false;
        }
        if (mDirty) rebuild();
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final ArrayList<RecyclerView> mRecyclerViews = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);
        public abstract void onBindViewHolder(VH holder, int position);
        public void onBindViewHolder(VH holder, int position, List<Object> payloads) { onBindViewHolder(holder, position); }
        public abstract int getItemCount();
        public int getItemViewType(int position) { return 0; }
        public long getItemId(int position) { return NO_POSITION; }
        public void onAttachedToRecyclerView(RecyclerView recyclerView) { }
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) { }

        public final void notifyDataSetChanged() { for (RecyclerView rv : new ArrayList<>(mRecyclerViews)) rv.rebuild(); }
        public final void notifyItemChanged(int position) { notifyItemRangeChanged(position, 1, null); }
        public final void notifyItemChanged(int position, Object payload) { notifyItemRangeChanged(position, 1, payload); }
        public final void notifyItemRangeChanged(int positionStart, int itemCount) { notifyItemRangeChanged(positionStart, itemCount, null); }
        public final void notifyItemRangeChanged(int positionStart, int itemCount, Object payload) {
            for (RecyclerView rv : new ArrayList<>(mRecyclerViews)) rv.rebind(positionStart, itemCount, payload);
        }
        public final void notifyItemInserted(int position) { notifyDataSetChanged(); }
        public final void notifyItemRangeInserted(int positionStart, int itemCount) { notifyDataSetChanged(); }
        public final void notifyItemRemoved(int position) { notifyDataSetChanged(); }
        public final void notifyItemRangeRemoved(int positionStart, int itemCount) { notifyDataSetChanged(); }
        public final void notifyItemMoved(int fromPosition, int toPosition) { notifyDataSetChanged(); }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;
        int mItemViewType;
        RecyclerView mOwner;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        public final int getAdapterPosition() { return mPosition; }
        public final int getLayoutPosition() { return mPosition; }
        public final int getBindingAdapterPosition() { return mPosition; }
        public final int getAbsoluteAdapterPosition() { return mPosition; }
        public final int getItemViewType() { return mItemViewType; }
    }

    /** Keeps the layout settings; item views are stacked by the RecyclerView itself. */
    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;
        int mPendingPosition = NO_POSITION;

        int getLayoutOrientation() { return VERTICAL; }

        public void scrollToPosition(int position) {
            mPendingPosition = position;
            if (mRecyclerView != null) mRecyclerView.scrollToChild(position, 0);
        }

        public int getItemCount() {
            return mRecyclerView == null || mRecyclerView.mAdapter == null ? 0 : mRecyclerView.mAdapter.getItemCount();
        }

        public int getChildCount() { return mRecyclerView == null ? 0 : mRecyclerView.boundCount(); }
    }

    public abstract static class ItemAnimator {
    }
}
