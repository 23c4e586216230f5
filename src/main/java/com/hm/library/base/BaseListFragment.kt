/*
 * Shows a paged list in a fragment, fetching pages on demand. onCreateView builds or inflates a
 * RecyclerView, wrapped in an EasyRefreshLayout when refreshing is enabled. onViewCreated then
 * runs initUI once, which picks a layout manager and calls initAdapter, which in turn calls
 * initRefreshLayout. Pull-to-refresh and the adapter's load-more module feed into loadRefresh and
 * loadMore, and both end in loadData. Each result must come back through loadCompleted, which
 * merges it into dataList and advances current_page. When list_activity is set, data loading, item
 * callbacks and view setup are also forwarded to that activity.
 */
package com.hm.library.base

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ajguan.library.EasyRefreshLayout
import com.ajguan.library.IRefreshHeader
import com.ajguan.library.LoadModel
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnItemLongClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.library.expansion.then
import com.hm.library.ui.resource.recyclerView.HMGridLayoutManager
import com.hm.library.ui.resource.recyclerView.HMLinearLayoutManager

/**
 * 列表Fragment
 *
 */
abstract class BaseListFragment<T> : BaseFragment(), OnItemClickListener, OnItemLongClickListener, OnItemChildClickListener {
    /**
     * -1 means no layout resource, so onCreateView builds the views in code instead of inflating.
     */
    override var layoutResID = -1

    /**
     * 是否自动加载
     */
    override var autoLoad = true

    /**
     * 设置item元素资源
     */
    open var itemResID = -1

    /**
     * 列表数据
     */
    var dataList = ArrayList<T>()

    /**
     * 多少列
     */
    var column = 1

    /**
     * 加载方式 LoadNew,LoadMore
     */
    var action = LoadAction.LoadNew

    /**
     * 加载完成时注意：下一页累加1，否则重复加载同一页
     */
    var current_page = 1

    /**
     * 初始页
     */
    open var default_pageIndex = 1

    /**
     * 默认一页多少数据
     */
    open var default_pageSize = 10

    /**
     * Interface 加载页参数
     */
    open var default_params_page = "page"

    /**
     * Interface 加载页数据数量
     */
    open var default_params_pageSize = "pageSize"

    /**
     * 可刷新？
     */
    open var canRefesh = true

    /**
     * 可加载更多？
     */
    open var canLoadmore = true

    /**
     * 自动加载更多？
     */
    open var isAutoLoadMore = true

    /**
     * 数据较少，填充不满一页的时候，是否自动调用加载下一页数据
     */
    open var isAutoLoadMoreIfNotFullPage = false

    /**
     * 关闭加载更多之后，加载更多是否还显示"没有更多数据了"
     */
    open var loadMoreEndGone = false

    /**
     * 预加载
     */
    open var preLoadNumber = 1

    /**
     * 下拉刷新头部视图
     */
    open var refreshHeaderView: IRefreshHeader? = null

    /**
     * listview 空视图 可为null
     */
    open var list_emptyView: View? = null

    /**
     * listview 空视图布局 -1为不设置
     */
    open var list_emptyViewResId = -1

    /**
     * listview 背景
     */
    open var list_backgroundColor = -1
    // Java-style setters used by subclasses (setItemResID(...) ...)
    @JvmName("setItemResIDFn") fun setItemResID(v: Int) { itemResID = v }
    @JvmName("setList_backgroundColorFn") fun setList_backgroundColor(v: Int) { list_backgroundColor = v }
    @JvmName("setList_emptyViewResIdFn") fun setList_emptyViewResId(v: Int) { list_emptyViewResId = v }
    @JvmName("setAutoLoadMoreIfNotFullPageFn") fun setAutoLoadMoreIfNotFullPage(v: Boolean) { isAutoLoadMoreIfNotFullPage = v }
    @JvmName("setDefault_pageIndexFn") fun setDefault_pageIndex(v: Int) { default_pageIndex = v }
    @JvmName("setCanRefeshFn") fun setCanRefesh(v: Boolean) { canRefesh = v }
    @JvmName("setCanLoadmoreFn") fun setCanLoadmore(v: Boolean) { canLoadmore = v }
    @JvmName("setColumnFn") fun setColumn(v: Int) { column = v }
    @JvmName("setPreLoadNumberFn") fun setPreLoadNumber(v: Int) { preLoadNumber = v }
    @JvmName("setLoadMoreEndGoneFn") fun setLoadMoreEndGone(v: Boolean) { loadMoreEndGone = v }
    /**
     * The recyclerView and adapter properties already produce getRecyclerView and getAdapter on
     * the JVM, hence the renamed JVM names here.
     */
    @JvmName("recyclerViewOf") fun getRecyclerView(): RecyclerView? = recyclerView
    @JvmName("adapterOf") fun getAdapter(): HMAdapter<T>? = adapter

    /**
     * 是否已加载过一次
     */
    var hasLoadedOnce = false

    /**
     * ListActivity
     */
    var list_activity: BaseListActivity<T>? = null

    /**
     * 下拉刷新布局
     */
    var refreshView: EasyRefreshLayout? = null
    var recyclerView: RecyclerView? = null

    /**
     * Adapter
     */
    var adapter: HMAdapter<T>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The handler is null when the fragment has no activity yet.
        uiHandler = activity?.mainLooper?.let { Handler(it) }
        setUIParams()
        // Every view creation restarts paging from the first page, even when rootView is reused.
        current_page = default_pageIndex
        // rootView survives view recreation, so the view tree is built only the first time.
        if (rootView == null) {
            if (layoutResID == -1) {
                recyclerView = RecyclerView(context!!)
                if (canRefesh) {
                    refreshView = EasyRefreshLayout(context!!)
                    refreshView!!.addView(recyclerView)
                    rootView = refreshView
                } else {
                    rootView = recyclerView
                }
                // The background is always set, so the default of -1 gives an opaque white color
                // int.
                rootView!!.setBackgroundColor(list_backgroundColor)
            } else {
                rootView = inflater.inflate(layoutResID, container, false)
                // The inflated layout must contain a RecyclerView with id android.R.id.list, or
                // this cast throws.
                recyclerView = rootView!!.findViewById<View>(android.R.id.list) as RecyclerView
                if (canRefesh) {
                    // With refresh enabled, the list's parent must be an EasyRefreshLayout. A null
                    // parent leaves refreshView null, and initRefreshLayout then throws.
                    refreshView = recyclerView?.parent as EasyRefreshLayout?
                }
            }
        }
        // A reused rootView may still be attached to its previous container, and returning a view
        // that already has a parent would make the framework throw.
        if (rootView!!.parent != null) {
            (rootView!!.parent as ViewGroup).removeView(rootView)
        }
        rootView!!.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The isInit flag keeps initUI to one run even when the view is created again.
        if (isInit) {
            isInit = false
            if (checkParams()) {
                initUI()
            }
        }
    }

    override fun initUI() {
        if (column > 1) {
            recyclerView?.layoutManager = HMGridLayoutManager(context, column)
        } else {
            recyclerView?.layoutManager = HMLinearLayoutManager(context)
        }
        // The adapter must exist before super.initUI runs, since loading results are written
        // through it.
        initAdapter()
        super.initUI()
    }

    override fun loadData() {
        // With a host activity, loading is delegated to it entirely and the base behaviour is
        // skipped.
        if (list_activity != null) {
            list_activity?.loadData()
        } else {
            super.loadData()
        }
    }

    /**
     * 下拉刷新
     *
     * @param showAnim 是否同时显示刷新动画
     * @param duration 刷新动画时长
     */
    open fun loadRefresh(showAnim: Boolean = false, duration: Long = 0) {
        // With animation, this only starts the header animation. The onRefreshing listener from
        // initRefreshLayout then calls loadRefresh() without animation, which does the reset. If
        // refreshView is null, nothing loads at all.
        if (showAnim) refreshView?.autoRefresh(duration)
        else {
            current_page = default_pageIndex
            action = LoadAction.LoadNew
            loadData()
        }
    }

    /**
     * 加载下一页
     */
    open fun loadMore() {
        // With nothing loaded yet, a load-more request turns into a full reload from the first
        // page.
        if (dataList.size == 0) {
            loadRefresh()
            return
        }
        // current_page is not touched here, because loadCompleted already advanced it after the
        // previous page.
        action = LoadAction.LoadMore
        loadData()
    }

    /**
     * 加载完成
     *
     * @param list
     */
    open fun loadCompleted(list: List<T>?) {
        hasLoadedOnce = true
        try {
            //处理数据
            if (action == LoadAction.LoadNew) {
                // With LoadNew, dataList is cleared before the null and empty checks, and the
                // adapter is notified so that it does not keep showing the old rows.
                dataList.clear()
                adapter?.notifyDataSetChanged()
                // Stops the pull-down spinner and returns to the top for the fresh first page.
                refreshView?.refreshComplete()
                recyclerView?.scrollToPosition(0)
            }
            // A null list counts as a failure. For LoadNew the list stays cleared, and only
            // load-more shows the fail state.
            if (list == null) {
                if (action == LoadAction.LoadMore) adapter?.loadMoreModule?.loadMoreFail()
                return
            }
            // An empty page marks the end of the data. current_page is not advanced, so a retry
            // asks for the same page again.
            if (list.isEmpty()) {
                if (action == LoadAction.LoadMore) {
                    adapter?.loadMoreModule?.loadMoreEnd(loadMoreEndGone)
                }
                return
            }
            // For example, with default_pageIndex 1 and a first page of 10 items, current_page
            // becomes 2, so the next loadMore requests page 2.
            current_page++
            for (o in list) dataList.add(o)
            if (action == LoadAction.LoadMore) {
                adapter?.loadMoreModule?.loadMoreComplete()
            }
            // Hands the accumulated list, not just the new page, to the adapter.
            adapter?.setList(dataList)
        } catch (e: Exception) {
            // Exceptions are only printed, so a failed merge leaves the load-more and refresh
            // states unchanged.
            e.printStackTrace()
        }
    }

    /**
     * 列表请求参数 默认page pageSize 参数名可修改
     *
     * @return 参数
     */
    open fun createListParams(): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        // Both LoadMore and LoadNew ask for current_page, which already points at the next page
        // after a successful load. The page size goes under default_params_pageSize.
        val page = current_page
        // With the defaults after one successful page, this yields {"page": 2, "pageSize": 10}.
        map[default_params_page] = page
        map[default_params_pageSize] = default_pageSize
        return map
    }

    /**
     * 初始化Adapter
     */
    open fun initAdapter() {
        // The adapter is built on the same dataList instance that loadCompleted fills.
        adapter = HMAdapter(itemResID, dataList).apply {
            fragment = this@BaseListFragment
        }
        adapter?.setOnItemClickListener(this)
        adapter?.setOnItemChildClickListener(this)
        adapter?.setOnItemLongClickListener(this)
        // This runs before load-more setup, and it throws if canRefesh is true while refreshView
        // is null.
        if (canRefesh) initRefreshLayout()
        if (canLoadmore) {
            adapter?.loadMoreModule?.isEnableLoadMore = true
            adapter?.loadMoreModule?.preLoadNumber = preLoadNumber
            adapter?.loadMoreModule?.isAutoLoadMore = isAutoLoadMore
            adapter?.loadMoreModule?.isEnableLoadMoreIfNotFullPage = isAutoLoadMoreIfNotFullPage
            // Scrolling near the end, within preLoadNumber items, triggers loadMore through this
            // listener.
            adapter?.loadMoreModule?.setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore() {
                    loadMore()
                }
            })
        }
        recyclerView?.adapter = adapter
        // Both empty-view forms are applied in turn, and each is skipped when unset (null or -1).
        setEmptyView(list_emptyView)
        setEmptyView(list_emptyViewResId)
        list_activity?.initAdapter()
    }

    /**
     * 初始化EasyRefreshLayout
     */
    open fun initRefreshLayout() {
        // Enforces the precondition that a refresh layout exists whenever refresh is enabled.
        refreshView?:throw Exception("refreshView can not be null")
        //加载模式
        refreshView!!.setLoadMoreModel(LoadModel.NONE)
        refreshView!!.addEasyEvent(object : EasyRefreshLayout.EasyEvent {
            override fun onRefreshing() {
                loadRefresh()
            }

            override fun onLoadMore() {

            }
        })
        list_activity?.initRefreshLayout()
        // Runs after the activity hook, so a header supplied through refreshHeaderView is applied
        // last.
        setRefreshHeadView(refreshHeaderView)
    }

    /**
     * 设置头部刷新视图
     */
    open fun setRefreshHeadView(view: IRefreshHeader?) {
        // Does nothing unless both a header and a refresh layout exist. The header is cast to
        // View, so it must also be a View.
        view?:return
        refreshView?:return
        refreshView?.setRefreshHeadView(view as View)
        list_activity?.setRefreshHeadView(view)
    }

    /**
     * @param view 替换加载更多视图
     */
    open fun setLoadMoreView(view: BaseLoadMoreView) {
        // Without load-more enabled there is no module to configure, so the call is ignored.
        if(!canLoadmore) return
        adapter?.loadMoreModule?.loadMoreView = view
        list_activity?.setLoadMoreView(view)
    }

    /**
     * 空视图
     */
    open fun setEmptyView(emptyView: View?) {
        emptyView?:return
        adapter?.setEmptyView(emptyView)
        list_activity?.setEmptyView(emptyView)
    }

    /**
     * 空视图
     */
    open fun setEmptyView(layoutResId : Int) {
        // -1 is the "no layout" marker, matching list_emptyViewResId's default.
        if(layoutResId == -1) return
        adapter?.setEmptyView(layoutResId)
        list_activity?.setEmptyView(layoutResId)
    }

    /**
     * The base version only forwards item binding to the host activity, so subclasses without one
     * override this to fill each row.
     */
    open fun getItemView(holder: BaseViewHolder, position: Int, item: T) {
        list_activity?.getItemView(holder, position, item)
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        list_activity?.onItemClick(adapter, view, position)
    }

    override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int): Boolean {
        // Without a host activity the long click counts as consumed (true).
        return list_activity?.onItemLongClick(adapter, view, position) ?: true
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        list_activity?.onItemChildClick(adapter, view, position)
    }

    /**
     * Triggers a full rebind, for example after dataList was changed directly.
     */
    open fun notifyDataSetChanged() {
        adapter?.notifyDataSetChanged()
    }

    open fun notifyItemChanged(position : Int) {
        adapter?.notifyItemChanged(position)
    }
}
