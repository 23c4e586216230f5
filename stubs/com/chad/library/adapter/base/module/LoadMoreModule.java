// A stand-in for BaseRecyclerViewAdapterHelper 3.x's module.LoadMoreModule (no usable jar here), written from the app's callers: a marker that gives an adapter its BaseLoadMoreModule.
package com.chad.library.adapter.base.module;

public interface LoadMoreModule {
}
