/*
 * Hosts a paged list screen by handing the list work to a BaseListFragment placed in
 * R.id.layout_content. Subclasses set the list configuration fields, such as layouts, paging keys
 * and the refresh and load-more switches, before initUI runs. initUI then builds a
 * SimpleListFragment, copies those fields into it and attaches it. After that, the load, notify
 * and view-update methods and the state properties forward to the fragment, which also holds a
 * back reference to this activity through list_activity.
 */
package com.hm.library.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ajguan.library.IRefreshHeader
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnItemLongClickListener
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.library.R
import com.hm.library.expansion.then
import com.hm.library.util.FragmentUtil

/**
 * Item click, long-click and child-click callbacks are implemented as empty defaults, so
 * subclasses override only the ones they need.
 */
abstract class BaseListActivity<T> :BaseActivity(), OnItemClickListener, OnItemLongClickListener, OnItemChildClickListener
{

    // A subclass may assign its own fragment before initUI; then none of the configuration fields
    // below are copied into it.
    open var fragment: BaseListFragment<T>? = null

    override var layoutResID: Int = R.layout.activity_base_frame //activity的布局

    // Copied to the fragment's layoutResID, so it replaces the fragment's layout, not this
    // activity's layout.
    open var  framentLayoutResID : Int =-1//fragement 的布局，可以是 下拉启动视图+emptyview+recyclerView


    open var  itemResID : Int =-1//recyclerView 每个item 的布局

    // Passed on to the fragment as column; 1 means one item per row.
    var column : Int = 1//默认一行显示一个 itemView

    open var default_pageIndex = 1//默认分页起始页码

    open var default_pageSize = 10//默认分页Size

    open var default_params_page : String = "page" // 分页页码的 键值

    open var default_params_pageSize : String = "pageSize" //分页大小的 键值

    open var canRefesh = true // 是否支持 refershing

    open var canLoadmore : Boolean = true //是否支持 loadMore

    open var isAutoLoadMore = true //是否打开 预加载更多

    open var preLoadNumber = 1//预加载更多的项数

    open var isAutoLoadMoreIfNotFullPage = false //不满一页是否预加载

    open var loadMoreEndGone = false //loadMore 加载完成时是否隐藏列表尾部 (默认显示)

    open var refreshHeaderView: IRefreshHeader? = null //自定义 刷新视图

    open var list_emptyViewResId: Int = -1 //自定义数据为空时提示视图的布局文件

    open var list_emptyView: View? = null //自定义数据为空时提示视图

    open var list_backgroundColor : Int = -1 //整个列表的背景颜色
    // Java-style setters used by subclasses (setCanRefesh(false) ...), and the name subclasses write
    @JvmName("setCanRefeshFn") fun setCanRefesh(v: Boolean) { canRefesh = v }
    @JvmName("setCanLoadmoreFn") fun setCanLoadmore(v: Boolean) { canLoadmore = v }
    @JvmName("setColumnFn") fun setColumn(v: Int) { column = v }
    @JvmName("setItemResIDFn") fun setItemResID(v: Int) { itemResID = v }
    @JvmName("setList_backgroundColorFn") fun setList_backgroundColor(v: Int) { list_backgroundColor = v }
    @JvmName("setList_emptyViewResIdFn") fun setList_emptyViewResId(v: Int) { list_emptyViewResId = v }
    // A Kotlin property named isAutoLoadMoreIfNotFullPage gets the JVM setter
    // setAutoLoadMoreIfNotFullPage, which this property's setter would also get, hence the renamed
    // setter.
    var autoLoadMoreIfNotFullPage: Boolean get() = isAutoLoadMoreIfNotFullPage
        @JvmName("setAutoLoadMoreIfNotFullPageFn") set(v) { isAutoLoadMoreIfNotFullPage = v }
    // The setter of isCanRefesh would compile to setCanRefesh, colliding with canRefesh's own
    // setter, so it is renamed.
    var isCanRefesh: Boolean get() = canRefesh
        @JvmName("setIsCanRefeshFn") set(v) { canRefesh = v }
    var isCanLoadmore: Boolean get() = canLoadmore
        @JvmName("setIsCanLoadmoreFn") set(v) { canLoadmore = v }

    /**
     * 获取当前页面采取的加载方式
     */
    val action: LoadAction
        get() = (fragment == null).then(LoadAction.LoadNew) ?: fragment!!.action


    val current_page: Int
        get() = (fragment == null).then(0) ?: fragment!!.current_page

    /**
     * 获取当前数据列表
     */
    val dataList: java.util.ArrayList<T>
        get() = (fragment == null).then(arrayListOf<T>()) ?: fragment!!.dataList

    /**
     * 获取适配器
     */
    val adapter: HMAdapter<T>?
        get() = fragment?.adapter

    /**
     * 获取列表
     */
    val recyclerView: RecyclerView?
       get() = fragment?.recyclerView

    /**
     * 判断列表是否刷新过数据 (数据加载成功)
     */
    val hasLoadedOnce: Boolean
        get() = (fragment == null).then(false) ?: fragment!!.hasLoadedOnce

    // The values are copied once, when the fragment is created; changing these fields afterwards
    // does not reach the fragment.
    override fun initUI() {
        if (fragment == null) {
            fragment = SimpleListFragment()
            // 将本页面的列表配置传给 fragment
            with(fragment!!){
                // framentLayoutResID, itemResID and the other -1 defaults are passed on unchanged.
                layoutResID =  this@BaseListActivity.framentLayoutResID
                itemResID =  this@BaseListActivity.itemResID
                autoLoad = this@BaseListActivity.autoLoad
                canRefesh = this@BaseListActivity.canRefesh
                canLoadmore = this@BaseListActivity.canLoadmore
                preLoadNumber = this@BaseListActivity.preLoadNumber
                isAutoLoadMore = this@BaseListActivity.isAutoLoadMore
                isAutoLoadMoreIfNotFullPage = this@BaseListActivity.isAutoLoadMoreIfNotFullPage
                loadMoreEndGone = this@BaseListActivity.loadMoreEndGone
                refreshHeaderView = this@BaseListActivity.refreshHeaderView
                list_emptyView = this@BaseListActivity.list_emptyView
                list_emptyViewResId = this@BaseListActivity.list_emptyViewResId
                list_backgroundColor = this@BaseListActivity.list_backgroundColor
                default_pageIndex = this@BaseListActivity.default_pageIndex
                default_pageSize = this@BaseListActivity.default_pageSize
                default_params_page = this@BaseListActivity.default_params_page
                default_params_pageSize = this@BaseListActivity.default_params_pageSize
                // Gives the fragment a path back to this activity's overridable hooks.
                list_activity = this@BaseListActivity
                column = this@BaseListActivity.column
            }
        }

        // Runs whether the fragment was created here or supplied by a subclass.
        FragmentUtil.replace(supportFragmentManager, R.id.layout_content, fragment!!, false,false)
    }

    /**
     * 当前列表请求数据最新数据
     */
    open fun loadRefresh() {
        // Like the other forwarders, this does nothing while fragment is null.
        fragment?.loadRefresh()
    }


    /**
     * 当前列表请求下一页数据
     */
    open fun loadMore() {
        fragment?.loadMore()
    }

    /**
     * 请求完成数据展示
     * @param data 后台返回的数据
     */
    fun loadCompleted(data: List<T>?) {
        fragment?.loadCompleted(data)

    }

    /**
     * 提供每次loadNew或loadMore时的参数，自动请求下一页操作 Page
     */
    open fun createListParams(): HashMap<String, Any> {
        // Unlike the other forwarders this uses !!, so calling it while fragment is null throws a
        // NullPointerException.
        return fragment!!.createListParams()
    }


    /**
     * 设置自定义刷新头部视图 (可以自定义刷新头部)
     */
    open fun updateRefreshHeadView(view: IRefreshHeader) {
        // Only affects a fragment that already exists; the refreshHeaderView field is read only
        // when initUI creates one.
        fragment?.setRefreshHeadView(view)
    }

    /**
     * 设置LoadMore视图 (可以自定义LoadMore视图)
     */
    open fun updateLoadMoreView(view: BaseLoadMoreView) {
        fragment?.setLoadMoreView(view)
    }

    /**
     * 更换空数据提示视图
     */
    open fun updateEmptyView(view: View) {
        fragment?.setEmptyView(view)
    }

    /**
     * 更换空数据提示视图
     */
    open fun updateEmptyView(layoutResId: Int) {
        fragment?.setEmptyView(layoutResId)
    }


    /**
     * 刷新整个视图
     */
    open fun notifyDataSetChanged(){
        fragment?.notifyDataSetChanged()
    }

    /**
     * 刷新单个 item 视图
     */
    open fun notifyItemChanged(position: Int){
        fragment?.notifyItemChanged(position)
    }


    // Hook for filling an item view; the base class draws nothing.
    open fun getItemView(holder: BaseViewHolder, position: Int, item: T){
    }


    open fun initAdapter() {
    }

    open fun initRefreshLayout(){
    }


    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {

    }


    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
    }

    // Returns true, reporting the long click as handled even though nothing is done.
    override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int): Boolean {
        return true
    }


    // These setters do nothing here; the update methods above are the ones that reach the
    // fragment.
    open fun setEmptyView(layoutResId: Int) {
    }

    open fun setEmptyView(emptyView: View) {
    }

    open fun setLoadMoreView(view: BaseLoadMoreView) {
    }

    open fun setRefreshHeadView(view: IRefreshHeader) {
    }

}
