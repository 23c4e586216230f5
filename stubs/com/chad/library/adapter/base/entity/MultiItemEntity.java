// A stand-in for BaseRecyclerViewAdapterHelper 3.x's com.chad.library.adapter.base.entity.MultiItemEntity (no usable jar here), written from the app's callers.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
