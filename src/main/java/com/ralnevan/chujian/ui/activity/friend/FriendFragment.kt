/*
 * Shows the friends screen: a tab strip over a pager of FriendListFragment pages, a banner fetched
 * from the server, a sex toggle and a city filter dialog. initUI builds the three tabs and their
 * pages, and onResume calls loadData when the banner is missing or a refresh is flagged. The
 * request callbacks store the result in bannerList and hand it to initBanner. The filter values
 * live in the companion object, so doScreen and onClick change them for every instance, and both
 * need initUI to have filled the adapter first.
 */
package com.ralnevan.chujian.ui.activity.friend

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.hm.amap.location.LocationController
import com.hm.library.adapter.SampleFragmentPagerAdapter
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.base.BaseFragment
import com.hm.library.expansion.then
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.util.ActivityUtil
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.http.BannerData
import com.ralnevan.chujian.http.BannerListModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.activity.WebActivity
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.ui.view.dialog.FriendScreenDialog
import com.ralnevan.chujian.util.CityUtil
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder
import com.youth.banner.indicator.CircleIndicator
import com.youth.banner.listener.OnBannerListener
import kotlinx.android.synthetic.main.fragment_friend.*
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity
import java.util.Date

/**
 * 交友
 */
class FriendFragment(override var layoutResID : Int = R.layout.fragment_friend) : BaseFragment() {

    /**
     * Assigned only in initUI, so onClick or doScreen running before initUI would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter : SampleFragmentPagerAdapter

    /**
     * A null or empty list makes onResume fetch the banner again, and onError sets it to null so
     * the next resume retries.
     */
    var bannerList : List<BannerData>? = null

    /**
     * Cleared before loading so that a single flag causes only one reload.
     */
    var needRefresh = false

    override fun onResume() {
        super.onResume()
        // Both a forced refresh and a missing banner trigger loadData, so a failed or empty fetch
        // is retried on every resume.
        if (needRefresh || bannerList.isNullOrEmpty()) {
            needRefresh = false
            loadData()
        }
    }

    /**
     * 完成筛选
     */
    internal fun doScreen(screenSex : Int, screenCityName : String?, screenCityCode : String?) {
        // These are companion fields, so the new filter is visible to every user of
        // FriendFragment, not only this instance.
        sex = screenSex
        cityCode = screenCityCode
        cityName = screenCityName

        // If either the name or the code is missing, both are replaced, so name and code never
        // come from different sources.
        if (TextUtils.isEmpty(cityName) || TextUtils.isEmpty(cityCode)) {
            // 如果城市名称或编码为空, 就显示定位的
            val location = LocationController.instanse?.location
            cityName = CityUtil.replaceName(location?.city)
            cityCode = location?.cityCode
            // Without a location fix, the city falls back to "成都" and the code to "028".
            if (TextUtils.isEmpty(cityName)) cityName = "成都"
            if (TextUtils.isEmpty(cityCode)) cityCode = "028"
        }

        // 最后一个标签显示筛选的城市, 并切换过去
        val lastIndex = layout_tabstrip.getTabCount() - 1
        // The cast assumes every page is a FriendListFragment, which initUI guarantees.
        val  fragment = adapter.fragments[lastIndex] as FriendListFragment
        fragment.hasLoadData = true
        fragment.loadRefresh(true)
        // The !! holds because the fallback above fills cityName whenever it was empty.
        layout_tabstrip.updateLabel(lastIndex, cityName!!)
        viewPager.currentItem = lastIndex
    }

    override fun initUI() {

        // Routes clicks on iv_exchange to onClick below.
        bindClicker(R.id.iv_exchange)

        // 筛选
        iv_screen.onClick {
            context?.let {
                // The dialog starts from the current cityCode, and its result is applied through
                // doScreen.
                FriendScreenDialog(it)
                        .builder
                        .setCityCode(cityCode)
                        .setCallback { screenSex, screenCityName, screenCityCode ->
                            doScreen(screenSex, screenCityName, screenCityCode)
                        }
                        .show()
            }
        }

        val tabStrip = layout_tabstrip
        tabStrip.addTab("推荐")
                .addTab("热门")
                .addTab("活跃")
        tabStrip.onSelected()

        // ViewPager
        adapter = SampleFragmentPagerAdapter(childFragmentManager)
        // One page per tab, created in tab order, so page index equals tab index; the second
        // argument is true only for the first page.
        for (i in 0 until tabStrip.getTabCount()) adapter.fragments.add(FriendListFragment.newInstance(i, i == 0))
        viewPager.canScroll = true
        // Keeping every page attached keeps the fragments in adapter.fragments alive when they are
        // off screen.
        viewPager.offscreenPageLimit = adapter.fragments.size
        viewPager.adapter = adapter

        // Keeps the tab highlight in step with swipes and tells the newly shown page it was
        // selected.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position : Int) {
                layout_tabstrip.onSelected(position)
                (adapter.fragments[position] as FriendListFragment).onSelected()
            }
        })

        tabStrip.setViewPager(viewPager)
        super.initUI()
    }

    override fun onClick(v : View?) {
        when (v?.id) {
            R.id.iv_exchange -> {
                // Swaps the sex filter: 1 when it was 2, otherwise 2.
                sex = (sex == 2) then 1 ?: 2
                // Marks all pages as not loaded but refreshes only the first, since the pager is
                // moved back to page 0 right after.
                adapter.fragments.forEachIndexed { index, fragment ->
                    if (fragment is FriendListFragment) {
                        fragment.hasLoadData = false
                        if (index == 0) fragment.loadRefresh(true)
                    }
                }
                viewPager.currentItem = 0
            }
        }
    }

    /**
     * Builds and runs the banner request by hand on OkHttpUtils; both success and failure end in
     * initBanner.
     */
    override fun loadData() {
        val params = App.instance.createParamsByTokenAndUid()
        params["plat"] = 1
        val url = HttpUrl.friends_getBanner
        val header = App.instance.createHeader(params)
        val method = HMRequest.method
        // activity stays null, so every activity check below takes the null branch: results always
        // reach the banner, and the toast and loading-cancel steps are skipped.
        val activity : Activity? = null
        val needToastMSG = HMRequest.baseNeedToastMSG
        val needCallBack = true
        // With cache false, the response is never stored through Cacher.
        val cache = false

        // Any method other than GET becomes a POST, sent as JSON only for POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }

        // 请求头, 同时拼接日志
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        // fullURL is used only for logging and as a cache key; the request itself goes to url,
        // with params added separately.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")

        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        call.execute(object : Callback<HMModel>() {

            // The body can be read only once, so it is kept in a local; any parse failure returns
            // null.
            override fun parseNetworkResponse(response : Response, id : Int) : HMModel? {
                try {
                    val body = response.body()?.string()
                    Logger.t("HMRequest").w(body.toString())
                    Logger.t("HMRequest").json(body.toString())
                    return Gson().fromJson(body, BannerListModel::class.java)
                } catch (e : Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            // Marks the call as answered before any handling, mirroring onResponse.
            override fun onError(c : Call, e : Exception, id : Int) {
                call.setHasResponse(true)
                try {
                    // 错误信息本身可能就是返回的数据
                    val model : HMModel? = Gson().fromJson(e.message, BannerListModel::class.java)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1 : Exception) {
                    Logger.e(e1.message.toString())
                }
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")
                try {
                    // Any failure while building or showing the error message is only logged, so
                    // the banner reset below still runs.
                    val message = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage.invoke(activity, message)
                        }
                        if (activity is BaseActivity) {
                            activity.cancelLoading()
                        }
                    }
                } catch (e1 : Exception) {
                    Logger.e(e1.message.toString())
                }
                if (needCallBack) {
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        bannerList = null
                        // The view check skips UI work when the error arrives after the fragment's
                        // view is gone.
                        if (view != null) initBanner(bannerList)
                    }
                }
            }

            override fun onResponse(response : HMModel, id : Int) {
                try {
                    call.setHasResponse(true)
                    // Even when checkResult rejects the response, its data is still shown, so the
                    // banner reflects whatever the server returned.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                                // A response that is not a BannerListModel throws
                                // ClassCastException, which the outer catch only logs.
                                bannerList = (response as BannerListModel).data
                                initBanner(bannerList)
                            }
                        }
                        return
                    }
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        bannerList = (response as BannerListModel).data
                        initBanner(bannerList)
                    }
                } catch (e : Exception) {
                    if (HMApp.debugMode) {
                        e.printStackTrace()
                    }
                    if (!TextUtils.isEmpty(e.message)) {
                        Logger.e("" + e.message)
                    }
                }
            }
        }, 0)
    }

    /**
     * 初始化Banner
     */
    internal fun initBanner(list : List<BannerData>?) {
        // A null or empty list hides the banner instead of showing an empty carousel.
        if (list.isNullOrEmpty()) {
            banner.visibility = View.GONE
        } else {
            banner.visibility = View.VISIBLE
            // A new adapter is built on each call, so every successful load replaces the banner
            // contents.
            banner.adapter = object : BannerImageAdapter<BannerData>(list) {
                override fun onBindView(holder : BannerImageHolder, data : BannerData, position : Int, size : Int) {
                    // The image URL is resolved asynchronously; context may be null by then if the
                    // fragment has detached, and then nothing is loaded.
                    OSSConfig.bannerUrl(data.pictureUrl) { url ->
                        context?.let {
                            try {
                                Glide.with(it)
                                        .load(url)
                                        .placeholder(R.mipmap.img_default)
                                        .error(R.mipmap.img_default)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .apply(UIHelper.roundCorners_7)
                                        .into(holder.imageView)
                            } catch (ignore : Exception) {
                            }
                        }
                    }
                }
            }

            banner.setIndicator((CircleIndicator(context)))
                    .setIndicatorSelectedColor(Color.parseColor("#6FBAFF"))
                    .setIndicatorNormalColor(Color.parseColor("#ffffff"))
                    .setOnBannerListener(object : OnBannerListener<Any?> {
                        // Only items with a non-empty bannerUrl open WebActivity; a wrong data
                        // type is caught and ignored.
                        override fun OnBannerClick(data : Any?, position : Int) {
                            try {
                                val bannerUrl = (data as BannerData).bannerUrl
                                if (!TextUtils.isEmpty(bannerUrl)) {
                                    context?.let { it.startActivity<WebActivity>(ArgumentUtil.URL to bannerUrl) }
                                }
                            } catch (ignore : Exception) {
                            }
                        }
                    })
        }
    }

    /**
     * These fields are process-wide, written by doScreen and onClick, and outlive any single
     * fragment.
     */
    companion object {

        /**
         * 性别
         */
        var sex = 2

        /**
         * 城市名称
         */
        var cityName : String? = null

        /**
         * 城市编码
         */
        var cityCode : String? = null

        /**
         * 是否在筛选模式 -- ui.activity.friend.FriendActivity
         */
        fun isScreenMode() : Boolean {
            // True only while the foreground activity string equals FriendActivity's path as
            // written here.
            return ActivityUtil.foregroundActivity == "ui.activity.friend.FriendActivity"
        }
    }
}
