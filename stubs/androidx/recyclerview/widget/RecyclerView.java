// A stand-in for androidx.recyclerview.widget.RecyclerView (androidx has no jar here), written from the app's callers:
// a vertical (or, for a horizontal LinearLayoutManager, horizontal) LinearLayout that creates and binds one item view
// per adapter position through the adapter, up to MAX_BOUND items, and rebinds on every notify* call.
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
    /** At most this many items get views (an adapter may report Integer.MAX_VALUE). */
    public static final int MAX_BOUND = 100;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    private ItemAnimator mItemAnimator = new SimpleItemAnimator() { };
    private final ArrayList<ViewHolder> mHolders = new ArrayList<>();
    private boolean mBinding;
    private boolean mDirty;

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

    void scrollToChild(int position, int offset) {
        if (position < 0 || position >= mHolders.size()) return;
        View v = mHolders.get(position).itemView;
        if (getOrientation() == VERTICAL) scrollTo(0, Math.max(0, v.getTop() - offset));
        else scrollTo(Math.max(0, v.getLeft() - offset), 0);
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

    /** Creates, reuses and binds item views for the adapter's current items. */
    void rebuild() {
        if (mBinding) { mDirty = true; return; }
        mBinding = true;
        try {
            int rounds = 0;
            do {
                mDirty = false;
                int count = mAdapter == null ? 0 : Math.min(mAdapter.getItemCount(), MAX_BOUND);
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
