// A stand-in for com.lwkandroid.widget.ninegridview.NineGridView, written from the app's callers:
// a three-column grid with one cell per bean, drawn through the image loader. A tap on a cell calls
// onNineGirdItemClick; in edit mode each cell has a delete button and a last "add" cell appears
// while fewer than nine are shown.
package com.lwkandroid.widget.ninegridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class NineGridView extends GridLayout {
    public interface onItemClickListener {
        void onNineGirdAddMoreClick(int dValue);

        void onNineGirdItemClick(int position, NineGridBean gridBean, NineGirdImageContainer imageContainer);

        void onNineGirdItemDeleted(int position, NineGridBean gridBean, NineGirdImageContainer imageContainer);
    }

    private static final int MAX = 9;
    private INineGridImageLoader imageLoader;
    private onItemClickListener listener;
    private boolean editMode;
    private final List<NineGridBean> dataList = new ArrayList<>();

    public NineGridView(Context context) { this(context, null); }

    public NineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(3);
    }

    public INineGridImageLoader getImageLoader() { return imageLoader; }

    public void setImageLoader(INineGridImageLoader loader) { imageLoader = loader; }

    public void setIsEditMode(boolean editMode) {
        this.editMode = editMode;
        rebuild();
    }

    public void setOnItemClickListener(onItemClickListener listener) { this.listener = listener; }

    public void setDataList(List<NineGridBean> list) {
        dataList.clear();
        if (list != null) dataList.addAll(list.subList(0, Math.min(MAX, list.size())));
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        int size = getResources().getDisplayMetrics().widthPixels / 3;
        for (int i = 0; i < dataList.size(); i++) {
            final NineGridBean bean = dataList.get(i);
            final NineGirdImageContainer cell = new NineGirdImageContainer(getContext());
            cell.setIsDeleteMode(editMode);
            if (imageLoader != null) imageLoader.displayNineGridImage(getContext(), bean.getOriginUrl(), cell.getImageView(), size, size);
            cell.setOnClickListener(v -> {
                if (listener != null) listener.onNineGirdItemClick(indexOfChild(cell), bean, cell);
            });
            cell.getDeleteView().setOnClickListener(v -> {
                int position = indexOfChild(cell);
                dataList.remove(bean);
                rebuild();
                if (listener != null) listener.onNineGirdItemDeleted(position, bean, cell);
            });
            addView(cell, cellParams(size));
        }
        if (editMode && dataList.size() < MAX) {
            ImageView add = new ImageView(getContext());
            add.setImageResource(android.R.drawable.ic_input_add);
            add.setOnClickListener(v -> {
                if (listener != null) listener.onNineGirdAddMoreClick(MAX - dataList.size());
            });
            addView(add, cellParams(size));
        }
    }

    private LayoutParams cellParams(int size) {
        LayoutParams params = new LayoutParams();
        params.width = size;
        params.height = size;
        return params;
    }
}
