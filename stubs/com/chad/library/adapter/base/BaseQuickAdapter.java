// A stand-in for BaseRecyclerViewAdapterHelper 3.x's BaseQuickAdapter (no usable jar here), written from the app's
// callers: a RecyclerView.Adapter over a data list with optional header, footer, empty and load-more rows; it inflates
// layoutResId for data rows, calls convert, and sends item, child and long clicks to the listeners.
package com.chad.library.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemChildLongClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.chad.library.adapter.base.module.BaseLoadMoreModule;
import com.chad.library.adapter.base.module.BaseUpFetchModule;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.module.UpFetchModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class BaseQuickAdapter<T, VH extends BaseViewHolder> extends RecyclerView.Adapter<VH> {
    public static final int HEADER_VIEW = 0x10000111;
    public static final int LOAD_MORE_VIEW = 0x10000222;
    public static final int FOOTER_VIEW = 0x10000333;
    public static final int EMPTY_VIEW = 0x10000555;

    private final int layoutResId;
    private List<T> data;
    private LinearLayout mHeaderLayout;
    private LinearLayout mFooterLayout;
    private View mEmptyView;
    private int mEmptyLayoutResId;
    private boolean isUseEmpty = true;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private OnItemChildClickListener mOnItemChildClickListener;
    private OnItemChildLongClickListener mOnItemChildLongClickListener;
    private final LinkedHashSet<Integer> childClickViewIds = new LinkedHashSet<>();
    private final LinkedHashSet<Integer> childLongClickViewIds = new LinkedHashSet<>();
    private final BaseLoadMoreModule mLoadMoreModule;
    private final BaseUpFetchModule mUpFetchModule;
    private RecyclerView mRecyclerView;
    private Context mContext;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<>() : data;
        mLoadMoreModule = this instanceof LoadMoreModule ? new BaseLoadMoreModule(this) : null;
        mUpFetchModule = this instanceof UpFetchModule ? new BaseUpFetchModule() : null;
    }

    public BaseQuickAdapter(int layoutResId) {
        this(layoutResId, null);
    }

    protected abstract void convert(VH holder, T item);

    protected void convert(VH holder, T item, List<Object> payloads) { }

    // --- data ---
    public List<T> getData() { return data; }

    public T getItem(int position) { return data.get(position); }

    public T getItemOrNull(int position) { return position >= 0 && position < data.size() ? data.get(position) : null; }

    public void setList(Collection<? extends T> list) {
        if (list != data) {
            data.clear();
            if (list != null) data.addAll(list);
        } else {
            List<T> copy = new ArrayList<>(list);
            data.clear();
            data.addAll(copy);
        }
        if (mLoadMoreModule != null) mLoadMoreModule.reset();
        notifyDataSetChanged();
    }

    public void setNewInstance(List<T> list) {
        if (list == data) return;
        data = list == null ? new ArrayList<>() : list;
        if (mLoadMoreModule != null) mLoadMoreModule.reset();
        notifyDataSetChanged();
    }

    public void addData(T item) {
        data.add(item);
        // Unlike the library, which also calls notifyDataSetChanged when this insert leaves
        // exactly one item, this only reports the insert.
        notifyItemInserted(data.size() + getHeaderLayoutCount());
    }

    public void addData(int position, T item) {
        data.add(position, item);
        notifyItemInserted(position + getHeaderLayoutCount());
    }

    public void addData(Collection<? extends T> items) {
        data.addAll(items);
        notifyItemRangeInserted(data.size() - items.size() + getHeaderLayoutCount(), items.size());
    }

    public void addData(int position, Collection<? extends T> items) {
        data.addAll(position, items);
        notifyItemRangeInserted(position + getHeaderLayoutCount(), items.size());
    }

    public void removeAt(int position) {
        if (position >= data.size()) return;
        data.remove(position);
        // The library also sends notifyItemRangeChanged for the rows after the removed one and a
        // full refresh when the list becomes empty; this only reports the removal.
        notifyItemRemoved(position + getHeaderLayoutCount());
    }

    public void remove(T item) {
        int index = data.indexOf(item);
        if (index != -1) removeAt(index);
    }

    public void setData(int index, T item) {
        if (index >= data.size()) return;
        data.set(index, item);
        notifyItemChanged(index + getHeaderLayoutCount());
    }

    // --- header, footer, empty ---
    public int addHeaderView(View view) {
        if (mHeaderLayout == null) mHeaderLayout = newRowLayout(view.getContext());
        detach(view);
        mHeaderLayout.addView(view);
        notifyDataSetChanged();
        return mHeaderLayout.indexOfChild(view);
    }

    public int addFooterView(View view) {
        if (mFooterLayout == null) mFooterLayout = newRowLayout(view.getContext());
        detach(view);
        mFooterLayout.addView(view);
        notifyDataSetChanged();
        return mFooterLayout.indexOfChild(view);
    }

    public int setFooterView(View view) {
        // This clears every footer view before adding the new one, while the library replaces only
        // the footer at index 0 and keeps the rest.
        if (mFooterLayout != null) mFooterLayout.removeAllViews();
        return addFooterView(view);
    }

    public void removeAllHeaderView() {
        if (mHeaderLayout != null) mHeaderLayout.removeAllViews();
        notifyDataSetChanged();
    }

    public void removeAllFooterView() {
        if (mFooterLayout != null) mFooterLayout.removeAllViews();
        notifyDataSetChanged();
    }

    public boolean hasHeaderLayout() { return mHeaderLayout != null && mHeaderLayout.getChildCount() > 0; }
    public boolean hasFooterLayout() { return mFooterLayout != null && mFooterLayout.getChildCount() > 0; }
    public int getHeaderLayoutCount() { return hasHeaderLayout() ? 1 : 0; }
    public int getFooterLayoutCount() { return hasFooterLayout() ? 1 : 0; }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        mEmptyLayoutResId = 0;
        notifyDataSetChanged();
    }

    public void setEmptyView(int layoutResId) {
        mEmptyView = null;
        mEmptyLayoutResId = layoutResId;
        notifyDataSetChanged();
    }

    public void setUseEmpty(boolean useEmpty) {
        isUseEmpty = useEmpty;
        notifyDataSetChanged();
    }

    public boolean hasEmptyView() {
        return isUseEmpty && (mEmptyView != null || mEmptyLayoutResId != 0) && data.isEmpty();
    }

    private static LinearLayout newRowLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    // --- listeners ---
    public void setOnItemClickListener(OnItemClickListener listener) { mOnItemClickListener = listener; }
    public OnItemClickListener getOnItemClickListener() { return mOnItemClickListener; }
    public void setOnItemLongClickListener(OnItemLongClickListener listener) { mOnItemLongClickListener = listener; }
    public OnItemLongClickListener getOnItemLongClickListener() { return mOnItemLongClickListener; }
    public void setOnItemChildClickListener(OnItemChildClickListener listener) { mOnItemChildClickListener = listener; }
    public OnItemChildClickListener getOnItemChildClickListener() { return mOnItemChildClickListener; }
    public void setOnItemChildLongClickListener(OnItemChildLongClickListener listener) { mOnItemChildLongClickListener = listener; }
    public OnItemChildLongClickListener getOnItemChildLongClickListener() { return mOnItemChildLongClickListener; }

    public void addChildClickViewIds(int... viewIds) { for (int id : viewIds) childClickViewIds.add(id); }
    public void addChildLongClickViewIds(int... viewIds) { for (int id : viewIds) childLongClickViewIds.add(id); }
    public LinkedHashSet<Integer> getChildClickViewIds() { return childClickViewIds; }
    public LinkedHashSet<Integer> getChildLongClickViewIds() { return childLongClickViewIds; }

    // --- modules and host ---
    public BaseLoadMoreModule getLoadMoreModule() {
        if (mLoadMoreModule == null) throw new IllegalStateException("Please first implements LoadMoreModule");
        return mLoadMoreModule;
    }

    public BaseUpFetchModule getUpFetchModule() {
        if (mUpFetchModule == null) throw new IllegalStateException("Please first implements UpFetchModule");
        return mUpFetchModule;
    }

    public RecyclerView getRecyclerView() { return mRecyclerView; }

    public Context getContext() { return mContext; }

    public View getViewByPosition(int position, int viewId) {
        if (mRecyclerView == null) return null;
        RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForLayoutPosition(position);
        return holder == null ? null : holder.itemView.findViewById(viewId);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Unlike the library, no span lookup is set on a GridLayoutManager, so header, footer,
        // empty and load-more rows take one cell, not the full row.
        mRecyclerView = recyclerView;
        mContext = recyclerView.getContext();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView == recyclerView) mRecyclerView = null;
    }

    // --- RecyclerView.Adapter ---
    @Override
    public int getItemCount() {
        // Header and footer rows are counted beside the empty view here; the library by default
        // shows the empty view alone unless headerWithEmptyEnable or footerWithEmptyEnable is set.
        if (hasEmptyView()) return getHeaderLayoutCount() + 1 + getFooterLayoutCount();
        int loadMore = mLoadMoreModule != null && mLoadMoreModule.hasLoadMoreView() ? 1 : 0;
        return getHeaderLayoutCount() + data.size() + getFooterLayoutCount() + loadMore;
    }

    @Override
    public int getItemViewType(int position) {
        boolean header = hasHeaderLayout();
        if (hasEmptyView()) {
            if (header && position == 0) return HEADER_VIEW;
            return position == getHeaderLayoutCount() ? EMPTY_VIEW : FOOTER_VIEW;
        }
        if (header && position == 0) return HEADER_VIEW;
        int adjusted = position - getHeaderLayoutCount();
        if (adjusted < data.size()) return getDefItemViewType(adjusted);
        adjusted -= data.size();
        return adjusted < getFooterLayoutCount() ? FOOTER_VIEW : LOAD_MORE_VIEW;
    }

    protected int getDefItemViewType(int position) { return 0; }

    protected boolean isFixedViewType(int type) {
        return type == HEADER_VIEW || type == FOOTER_VIEW || type == EMPTY_VIEW || type == LOAD_MORE_VIEW;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case HEADER_VIEW:
                detach(mHeaderLayout);
                return createBaseViewHolder(mHeaderLayout);
            case FOOTER_VIEW:
                detach(mFooterLayout);
                return createBaseViewHolder(mFooterLayout);
            case EMPTY_VIEW: {
                FrameLayout frame = new FrameLayout(parent.getContext());
                frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                View empty = mEmptyView != null ? mEmptyView
                        : LayoutInflater.from(parent.getContext()).inflate(mEmptyLayoutResId, frame, false);
                detach(empty);
                frame.addView(empty);
                return createBaseViewHolder(frame);
            }
            case LOAD_MORE_VIEW: {
                VH holder = createBaseViewHolder(mLoadMoreModule.getLoadMoreView().getRootView(parent));
                holder.itemView.setOnClickListener(v -> {
                    BaseLoadMoreModule.LoadMoreStatus s = mLoadMoreModule.getLoadMoreStatus();
                    if (s == BaseLoadMoreModule.LoadMoreStatus.Fail
                            || (s == BaseLoadMoreModule.LoadMoreStatus.Complete && !mLoadMoreModule.isAutoLoadMore())) {
                        mLoadMoreModule.loadMoreToLoading();
                    }
                });
                return holder;
            }
            default: {
                VH holder = onCreateDefViewHolder(parent, viewType);
                bindViewClickListener(holder, viewType);
                onItemViewHolderCreated(holder, viewType);
                return holder;
            }
        }
    }

    protected VH onCreateDefViewHolder(ViewGroup parent, int viewType) {
        return createBaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }

    protected void onItemViewHolderCreated(VH viewHolder, int viewType) { }

    @SuppressWarnings("unchecked")
    protected VH createBaseViewHolder(View view) {
        // This always builds a plain BaseViewHolder cast to VH, whereas the library creates the
        // declared BaseViewHolder subclass by reflection, so a subclass VH fails where it is used
        // as that subclass.
        return (VH) new BaseViewHolder(view);
    }

    /** Clicks on a data row and on its registered child views reach the listeners with the data position. */
    protected void bindViewClickListener(VH viewHolder, int viewType) {
        // Listeners go on every new holder and are checked at tap time, so one set later still
        // fires and the row becomes clickable even with none; the library attaches each only when
        // its listener is already set.
        viewHolder.itemView.setOnClickListener(v -> {
            int position = dataPosition(viewHolder);
            if (position != RecyclerView.NO_POSITION && mOnItemClickListener != null) mOnItemClickListener.onItemClick(this, v, position);
        });
        viewHolder.itemView.setOnLongClickListener(v -> {
            int position = dataPosition(viewHolder);
            return position != RecyclerView.NO_POSITION && mOnItemLongClickListener != null
                    && mOnItemLongClickListener.onItemLongClick(this, v, position);
        });
        for (int id : childClickViewIds) {
            View child = viewHolder.itemView.findViewById(id);
            if (child == null) continue;
            if (!child.isClickable()) child.setClickable(true);
            child.setOnClickListener(v -> {
                int position = dataPosition(viewHolder);
                if (position != RecyclerView.NO_POSITION && mOnItemChildClickListener != null) mOnItemChildClickListener.onItemChildClick(this, v, position);
            });
        }
        for (int id : childLongClickViewIds) {
            View child = viewHolder.itemView.findViewById(id);
            if (child == null) continue;
            if (!child.isLongClickable()) child.setLongClickable(true);
            child.setOnLongClickListener(v -> {
                int position = dataPosition(viewHolder);
                return position != RecyclerView.NO_POSITION && mOnItemChildLongClickListener != null
                        && mOnItemChildLongClickListener.onItemChildLongClick(this, v, position);
            });
        }
    }

    private int dataPosition(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        return position == RecyclerView.NO_POSITION ? position : position - getHeaderLayoutCount();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (mUpFetchModule != null) mUpFetchModule.autoUpFetch(position);
        if (mLoadMoreModule != null) mLoadMoreModule.autoLoadMore(position);
        // The library binds the load-more row through its BaseLoadMoreView's convert with the
        // current status before this return; here that row is never rebound as the status changes.
        if (isFixedViewType(holder.getItemViewType())) return;
        convert(holder, getItem(position - getHeaderLayoutCount()));
    }

    @Override
    public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        if (mUpFetchModule != null) mUpFetchModule.autoUpFetch(position);
        if (mLoadMoreModule != null) mLoadMoreModule.autoLoadMore(position);
        if (isFixedViewType(holder.getItemViewType())) return;
        convert(holder, getItem(position - getHeaderLayoutCount()), payloads);
    }
}
