// A stand-in for com.lwkandroid.widget.ninegridview.NineGirdImageContainer, written from the app's
// callers: one grid cell, an image plus (in edit mode) a delete button in its top-right corner.
package com.lwkandroid.widget.ninegridview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class NineGirdImageContainer extends FrameLayout {
    private final ImageView imageView;
    private final ImageView deleteView;

    public NineGirdImageContainer(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        deleteView = new ImageView(context);
        deleteView.setImageResource(android.R.drawable.ic_delete);
        deleteView.setVisibility(View.GONE);
        addView(deleteView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public ImageView getImageView() { return imageView; }

    public ImageView getDeleteView() { return deleteView; }

    public void setIsDeleteMode(boolean deleteMode) { deleteView.setVisibility(deleteMode ? View.VISIBLE : View.GONE); }
}
