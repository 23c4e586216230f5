/*
 * Shows another user's profile: it reads the target user id from the intent, fetches that user's
 * info from the server, and fills the header views and the info tab, with album and moment tabs in
 * a pager below. loadData is the hub. The follow, blacklist and gift-send results each call it
 * again, so the header always shows server state after an action. Every request repeats the same
 * steps: build params and headers, pick GET or POST from HMRequest.method, set timeouts, register
 * the call on the activity's request list, then execute. userInfo is lateinit and only assigned in
 * loadData's success callback, so onClick skips the actions that read it until then. Scrolling
 * swaps an in-content tab strip for the layout_abs bar, depending on whether the head image is
 * still on screen.
 */
package com.ralnevan.chujian.ui.activity.friend.detail

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.hm.library.adapter.SampleFragmentPagerAdapter
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.then
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.ui.resource.tabstrip.PagerSlidingTabStrip
import com.hm.library.ui.resource.view.ActionSheetDialog
import com.hm.library.ui.resource.view.CustomViewPager
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.previewlibrary.GPreviewBuilder
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.controller.ResourceController
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.expansion.showHead
import com.ralnevan.chujian.expansion.showHeadByOss
import com.ralnevan.chujian.http.GiftListModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.ui.activity.message.CallActivity
import com.ralnevan.chujian.ui.activity.message.ChatActivity
import com.ralnevan.chujian.ui.activity.mine.FeedbackActivity
import com.ralnevan.chujian.ui.activity.moment.MomentListFragment
import com.ralnevan.chujian.ui.bean.PhotoViewInfo
import com.ralnevan.chujian.ui.helper.MessageHelper
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.ui.view.dialog.CallDialog
import com.ralnevan.chujian.ui.view.dialog.GiftDialog
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.internals.AnkoInternals
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

class FriendDetailActivity : BaseActivity(), NestedScrollView.OnScrollChangeListener {

    /**
     * Becomes true on the first user-info response. After that, loadData reloads without the
     * progress indicator and onResume reloads the head image.
     */
    var hasLoadData = false

    override fun setUIParams() {
        setFitSystemWindows(false)
        setStatusBarDarkTheme(true)
        setLayoutResID(R.layout.activity_friend_detail)
    }

    override fun onResume() {
        super.onResume()
        // Only after a response, since userInfo is read here. The empty catch also covers a
        // response whose parsing failed after the flag was already set.
        if (hasLoadData) {
            try {
                findViewById<ImageView>(R.id.iv_head).showHeadByOss(userInfo.userId, UIHelper.defaultHead(userInfo.sex), userInfo.headUrl, UIHelper.value_dp_360)
            } catch (e: Exception) {

            }
        }
    }

    override fun checkParams(): Boolean {
        // -1 is the default when the extra is absent, so it doubles as the "missing" marker tested
        // below.
        uid = intent.getIntExtra(ArgumentUtil.ID, -1)

        // With no id there is nothing to load, so the screen shows a warning, calls finish(500),
        // and returns false instead of proceeding.
        if (uid == -1) {
            showTipsWarning("缺少参数")
            finish(500)
            return false
        }
        return true
    }

    /**
     * Assigned only in loadData's onResponse. Reading it before the first response throws, which
     * is why onClick filters clicks and refreshUI and onResume run inside try blocks.
     */
    lateinit var userInfo: UserInfo
    var uid = -1

    /**
     * 0 means not blacklisted and any other value means blacklisted, as the iv_more menu reads it.
     * It changes only through doBlack.
     */
    var isBlack = 0
    // Forms the FriendDetail*Callback classes use for userInfo and isBlack
    @JvmName("getUserInfoFn") fun getUserInfo() = userInfo
    var black: Int get() = isBlack; @JvmName("setBlackValue") set(v) { isBlack = v }
    @JvmName("setBlackFn") fun setBlack(type: Int) { isBlack = type }

    lateinit var infoFragment: FriendDetailInfoFragment
    lateinit var photoFragment: FriendPhotoListFragment
    lateinit var momentFragment: FriendMomentListFragment
    lateinit var adapter: SampleFragmentPagerAdapter
    lateinit var adapter_abs: SampleFragmentPagerAdapter
    override fun initUI() {
        bindClicker(R.id.iv_back, R.id.iv_head, R.id.iv_more, R.id.tv_follow_status,
                R.id.iv_chat, R.id.iv_call_audio, R.id.iv_video, R.id.iv_gift)

        // The info tab gets its data pushed through refresh(userInfo) in refreshUI, while the
        // album and moment tabs receive uid when created.
        infoFragment = FriendDetailInfoFragment()
        photoFragment = FriendPhotoListFragment.newInstance(uid)
        momentFragment = FriendMomentListFragment.newInstance(uid)

        adapter = SampleFragmentPagerAdapter(supportFragmentManager)
        // Titles and fragments are parallel lists, so title i labels fragment i. Position 2 is the
        // moments fragment that onPageSelected casts below.
        adapter.titles = arrayListOf("个人资料", "相册", "瞬间")
        adapter.fragments = arrayListOf<Fragment>(infoFragment, photoFragment, momentFragment)
        adapter_abs = SampleFragmentPagerAdapter(supportFragmentManager)
        adapter_abs.titles = arrayListOf("个人资料", "相册", "瞬间")
        adapter_abs.fragments = arrayListOf<Fragment>(infoFragment, photoFragment, momentFragment)
        findViewById<CustomViewPager>(R.id.viewPager).canScroll = false
        // With three pages, a limit of 3 keeps every page alive, so switching tabs never recreates
        // a fragment.
        findViewById<CustomViewPager>(R.id.viewPager).offscreenPageLimit = 3
        findViewById<CustomViewPager>(R.id.viewPager).adapter = adapter
        // Both strips are attached to the same pager, so a tab tapped in either one switches the
        // same page.
        findViewById<PagerSlidingTabStrip>(R.id.layout_tabstrip).setViewPager(findViewById<CustomViewPager>(R.id.viewPager))
        findViewById<PagerSlidingTabStrip>(R.id.layout_tabstrip_abs).setViewPager(findViewById<CustomViewPager>(R.id.viewPager))

        // Posting defers this until after layout, when bottom values are measured; read earlier
        // they would be 0.
        findViewById<ImageView>(R.id.iv_head).post {
            // The scroll offset at which the head image has scrolled fully out of view.
            // onPageSelected scrolls here.
            top = findViewById<ImageView>(R.id.iv_head).bottom

            val lp = findViewById<CustomViewPager>(R.id.viewPager).layoutParams as RelativeLayout.LayoutParams
            try {
                // Sizes the pager to fill the screen below layout_abs. For example, a screen
                // height of 1920 with layout_abs ending at 200 gives 1720. If this throws, the
                // pager falls back to the full screen height.
                lp.height = HMApp.deviceInfo.screenheight - findViewById<RelativeLayout>(R.id.layout_abs).bottom
            } catch (e: Exception) {
                lp.height = HMApp.deviceInfo.screenheight
            }
            findViewById<CustomViewPager>(R.id.viewPager).layoutParams = lp
        }
        findViewById<CustomViewPager>(R.id.viewPager).addOnPageChangeListener(object : androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Scrolls so the head is just hidden, which flips onScrollChange into showing
                // layout_abs, and the new page starts directly under it.
                findViewById<NestedScrollView>(R.id.scrollView).smoothScrollTo(0, top)
                // The fragment at index 2 must be a MomentListFragment, or this cast throws.
                if (position == 2) {
                    (adapter.fragments[position] as MomentListFragment).onSelected()
                }
            }
        })

        // Routes scroll events to onScrollChange below, which toggles the bars.
        findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener(this)

        // Fetched once per screen. The result lands in the static GiftDialog.giftList, which
        // doGift's dialog can then use.
        loadGift()

        super.initUI()
    }

    /**
     * 0 until the posted runnable above runs, so a page change before layout scrolls to the very
     * top.
     */
    var top = 0
    override fun loadData() {
        // The indicator appears only for the first load. Reloads after follow, blacklist or gift
        // actions run silently over the existing content.
        if (!hasLoadData) {
            showLoadProgerss(false)
        }
        val params = App.instance.createParamsByTokenAndUid()
        params["userId"] = uid

        val url = HttpUrl.user_getUserInfo
        // Built from params as they stand here, so any parameter has to be put before this line.
        val header = App.instance.createHeader(params)
        val activity: Activity = this
        val method = HMRequest.method
        // GET uses a GET builder. Every other method posts, passing true only for POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            // Values are sent as toString(), so a null value would go out as the text "null".
            builder.addParams(key, params[key].toString())
        }
        for (key in header.keys) {
            builder.addHeader(key, header[key])
        }
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        Logger.t("HMRequest").w(Date().toString() + "\n" + method + "\nurl:" + url)
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // Tracked only while the activity is alive. The list is pruned first so it does not grow
        // with every request.
        if (activity is BaseActivity && !activity.isFinishing && !activity.isDestroyed) {
            try {
                // drop finished requests before tracking this one
                val callList = activity.hmRequstCallList
                // Walking backwards keeps removeAt from shifting indices not yet visited. For
                // example, [a done, b, c done] removes c at i=2, keeps b at i=1, and removes a at
                // i=0, leaving [b].
                for (i in callList.size - 1 downTo 0) {
                    if (callList[i].hasResponsed()) {
                        callList.removeAt(i)
                    }
                }
                activity.hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }
        call.execute(object : Callback<String>() {
            override fun parseNetworkResponse(response: Response, id: Int): String {
                // Reads the whole body as one string, which onResponse receives.
                return response.body()!!.string()
            }

            // Failures are only logged, so the screen keeps whatever it showed before.
            override fun onError(call: Call, e: Exception, id: Int) {
                e.printStackTrace()
            }

            override fun onResponse(response: String, id: Int) {
                this@FriendDetailActivity.hasLoadData = true
                // Replaces the whole userInfo object. refreshUI then redraws every header view and
                // the info tab from it.
                this@FriendDetailActivity.userInfo = GsonUtil.instance.fromJson(response, UserInfo::class.java)
                this@FriendDetailActivity.refreshUI()
            }
        }, 0)
    }

    override fun refreshUI() {
        // One try wraps every step, so the first failing view update skips the rest of the steps.
        try {
            infoFragment.refresh(userInfo)
            // Shows the default head for the user's sex first, so something is visible while the
            // OSS image loads over it.
            findViewById<ImageView>(R.id.iv_head).showHead(null, UIHelper.defaultHead(userInfo.sex))
            findViewById<ImageView>(R.id.iv_head).showHeadByOss(userInfo.userId, UIHelper.defaultHead(userInfo.sex), userInfo.headUrl, UIHelper.value_dp_360)
            findViewById<TextView>(R.id.tv_nickname_abs).text = userInfo.nickname
            findViewById<TextView>(R.id.tv_nickname).text = userInfo.nickname
            findViewById<TextView>(R.id.tv_id).text = "ID：" + userInfo.userId
            findViewById<TextView>(R.id.tv_city).text = userInfo.city
            // Set only for a positive price. Otherwise the label keeps its layout text or an
            // earlier value.
            if (userInfo.videoPrice > 0) {
                findViewById<TextView>(R.id.tv_video_price).text = "${userInfo.videoPrice}蘑菇/分钟"
            }

            // (cond then a) ?: b picks a when cond holds, else b. For example, is_vip 1 shows the
            // badge and any other value hides it with GONE, freeing its space.
            findViewById<ImageView>(R.id.iv_vip).visibility = ((userInfo.is_vip == 1) then View.VISIBLE) ?: View.GONE
            // Only sex == 1 gets the man icon; every other value, including unknown ones, gets the
            // woman icon.
            findViewById<ImageView>(R.id.iv_sex).setImageResource(((userInfo.sex == 1) then R.mipmap.img_sex_man_small) ?: R.mipmap.img_sex_woman_small)
            findViewById<ImageView>(R.id.iv_follow).setImageResource(((userInfo.activeConcern == 1) then R.mipmap.icon_follow_pink) ?: R.mipmap.icon_follow_blue)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.refreshUI()
    }

    override fun onClick(v: View?) {
        // Drops clicks on the views whose handlers read userInfo until the first load has set it.
        // Back, more and chat need only uid or isBlack.
        if (!this::userInfo.isInitialized && v != null && v.id in listOf(R.id.iv_head, R.id.tv_follow_status, R.id.iv_call_audio, R.id.iv_video, R.id.iv_gift)) return
        when (v?.id) {
            R.id.iv_back -> finish()
            R.id.iv_head -> {
                // Resolves the head URL through a callback. An empty result opens no preview.
                OSSConfig.headUrl(userInfo.userId, userInfo.headUrl) {
                    if (!TextUtils.isEmpty(it)) {
                        var info = PhotoViewInfo(it)
                        var rect = Rect()
                        // v is non-null here because its id matched. Its on-screen rectangle gives
                        // the preview its starting bounds.
                        v!!.getGlobalVisibleRect(rect)
                        info.setBounds(rect)
                        GPreviewBuilder.from(this)
                                .setSingleData(info)
                                .setSingleFling(true)
                                .setIsScale(true)
                                .setCurrentIndex(0)
                                .setType(GPreviewBuilder.IndicatorType.Dot)
                                .start()
                    }
                }
            }
            R.id.iv_more -> {
                ActionSheetDialog(this)
                        .builder()
                        .addSheetItem(((isBlack == 0) then "加入黑名单") ?: "移出黑名单", Color.parseColor("#333333"), {
                            doBlack((isBlack == 0) then 1 ?: 0)
                        })
                        .addSheetItem("投诉举报", Color.parseColor("#333333"), {

                            AnkoInternals.internalStartActivity(this, FeedbackActivity::class.java, arrayOf(ArgumentUtil.ID to uid))
                        })
                        .show()
            }
            R.id.tv_follow_status -> {
                doFollow()
            }
            R.id.iv_chat -> {

                AnkoInternals.internalStartActivity(this, ChatActivity::class.java, arrayOf(ArgumentUtil.ID to uid))
            }
            R.id.iv_call_audio -> {
                // doCall runs only if CallDialog.checkBalance invokes the callback, which is given
                // the audio price. The video branch below does the same with videoPrice.
                CallDialog.checkBalance(this, userInfo.audioPrice) {
                    doCall(MessageHelper.call_Mode_Voice)
                }
            }
            R.id.iv_video -> {
                CallDialog.checkBalance(this, userInfo.videoPrice) {
                    doCall(MessageHelper.call_Mode_Video)
                }
            }
            R.id.iv_gift -> doGift()
        }
    }

    private fun doFollow() {
        // Requests the opposite of the current state: activeConcern 1 sends 0, and anything else
        // sends 1. The local value is not changed here.
        val s = (userInfo.activeConcern == 1) then 0 ?: 1

        val params = App.instance.createParamsByTokenAndUid()
        params.put("followId", userInfo.userId)
        params.put("status", s)

        val url = HttpUrl.friends_concernUser
        val header = App.instance.createHeader(params)
        val activity: Activity = this
        val method = HMRequest.method
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        for (key in header.keys) {
            builder.addHeader(key, header[key])
        }
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        Logger.t("HMRequest").w(Date().toString() + "\n" + method + "\nurl:" + url)
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        if (activity is BaseActivity && !activity.isFinishing && !activity.isDestroyed) {
            try {
                // drop finished requests before tracking this one
                val callList = activity.hmRequstCallList
                for (i in callList.size - 1 downTo 0) {
                    if (callList[i].hasResponsed()) {
                        callList.removeAt(i)
                    }
                }
                activity.hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }
        call.execute(object : Callback<String>() {
            override fun parseNetworkResponse(response: Response, id: Int): String {
                return response.body()!!.string()
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                e.printStackTrace()
            }

            override fun onResponse(response: String, id: Int) {
                // Any response reloads the profile, so the follow icon comes from refreshed
                // userInfo rather than a local toggle.
                loadData()
            }
        }, 0)
    }

    private fun doBlack(type: Int) {
        val params = App.instance.createParamsByTokenAndUid()
        // Uses uid from the intent rather than userInfo.userId, so this works even before the
        // profile has loaded.
        params.put("blackUser", uid)
        params.put("type", type)

        val url = HttpUrl.user_blackUser
        val header = App.instance.createHeader(params)
        val activity: Activity = this
        val method = HMRequest.method
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        for (key in header.keys) {
            builder.addHeader(key, header[key])
        }
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        Logger.t("HMRequest").w(Date().toString() + "\n" + method + "\nurl:" + url)
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        if (activity is BaseActivity && !activity.isFinishing && !activity.isDestroyed) {
            try {
                // drop finished requests before tracking this one
                val callList = activity.hmRequstCallList
                for (i in callList.size - 1 downTo 0) {
                    if (callList[i].hasResponsed()) {
                        callList.removeAt(i)
                    }
                }
                activity.hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }
        call.execute(object : Callback<String>() {
            override fun parseNetworkResponse(response: Response, id: Int): String {
                return response.body()!!.string()
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                e.printStackTrace()
            }

            override fun onResponse(response: String, id: Int) {
                // isBlack follows the requested type only once the server confirms it. It is never
                // read from the loaded user info, so each new screen starts at 0.
                if (runCatching { JSONObject(response) }.getOrNull()?.optInt("code", -1) == 0) isBlack = type
                loadData()
            }
        }, 0)
    }

    private fun doCall(type: Int) {
        // The session id is the current local time to the second plus "-" and the caller's own
        // uid. Two calls started by the same user within one second get the same ssid.
        val df = SimpleDateFormat("yyyyMMddHHmmss")
        val ssid = df.format(Date()) + "-" + App.instance.getUid()

        val params = App.instance.createParamsByTokenAndUid()

        params.put("to", userInfo.userId)
        params.put("ssid", ssid)
        params.put("type", type)

        val url = HttpUrl.call_callout
        val header = App.instance.createHeader(params)
        val activity: Activity = this
        val method = HMRequest.method
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        for (key in header.keys) {
            builder.addHeader(key, header[key])
        }
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        Logger.t("HMRequest").w(Date().toString() + "\n" + method + "\nurl:" + url)
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        if (activity is BaseActivity && !activity.isFinishing && !activity.isDestroyed) {
            try {
                // drop finished requests before tracking this one
                val callList = activity.hmRequstCallList
                for (i in callList.size - 1 downTo 0) {
                    if (callList[i].hasResponsed()) {
                        callList.removeAt(i)
                    }
                }
                activity.hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }
        call.execute(object : Callback<String>() {
            override fun parseNetworkResponse(response: Response, id: Int): String {
                return response.body()!!.string()
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                e.printStackTrace()
            }

            override fun onResponse(response: String, id: Int) {
                // The call screen opens only after the server responds, and it gets the same ssid
                // sent in the request.
                CallActivity.startCallActivity(this@FriendDetailActivity, ssid, type)
            }
        }, 0)
    }

    /**
     * Reused on every scroll event rather than allocated each time.
     */
    var rect = Rect()
    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        try {
            // getLocalVisibleRect below overwrites rect; only its boolean result decides the
            // branch.
            findViewById<NestedScrollView>(R.id.scrollView).getHitRect(rect)

            // While any part of the head image is on screen, the inline strip shows and layout_abs
            // is hidden. Once the head scrolls fully away, the two swap.
            if (findViewById<ImageView>(R.id.iv_head).getLocalVisibleRect(rect)) {
                // The visibility checks make the status bar theme change only on a transition, not
                // on every scroll tick. INVISIBLE keeps layout_abs's space, so nothing shifts.
                if (findViewById<RelativeLayout>(R.id.layout_abs).visibility != View.INVISIBLE) {
                    findViewById<RelativeLayout>(R.id.layout_abs).visibility = View.INVISIBLE
                    setStatusBarTheme(false)
                }
                if (findViewById<PagerSlidingTabStrip>(R.id.layout_tabstrip).visibility != View.VISIBLE) {
                    findViewById<PagerSlidingTabStrip>(R.id.layout_tabstrip).visibility = View.VISIBLE
                }
            } else {
                if (findViewById<RelativeLayout>(R.id.layout_abs).visibility != View.VISIBLE) {
                    findViewById<RelativeLayout>(R.id.layout_abs).visibility = View.VISIBLE
                    setStatusBarTheme(true)
                }
                if (findViewById<PagerSlidingTabStrip>(R.id.layout_tabstrip).visibility == View.VISIBLE) {
                    findViewById<PagerSlidingTabStrip>(R.id.layout_tabstrip).visibility = View.INVISIBLE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadGift() {
        val params = App.instance.createParamsByTokenAndUid()

        val url = HttpUrl.messages_getGifts
        val header = App.instance.createHeader(params)
        val activity: Activity = this
        val method = HMRequest.method
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        for (key in header.keys) {
            builder.addHeader(key, header[key])
        }
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        Logger.t("HMRequest").w(Date().toString() + "\n" + method + "\nurl:" + url)
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        if (activity is BaseActivity && !activity.isFinishing && !activity.isDestroyed) {
            try {
                // drop finished requests before tracking this one
                val callList = activity.hmRequstCallList
                for (i in callList.size - 1 downTo 0) {
                    if (callList[i].hasResponsed()) {
                        callList.removeAt(i)
                    }
                }
                activity.hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }
        call.execute(object : Callback<String>() {
            override fun parseNetworkResponse(response: Response, id: Int): String {
                return response.body()!!.string()
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                e.printStackTrace()
            }

            override fun onResponse(response: String, id: Int) {
                // Stored statically, so every GiftDialog created later shares this list. It
                // becomes null when the response has no data or gift field.
                GiftDialog.giftList = GsonUtil.instance.fromJson(response, GiftListModel::class.java)?.data?.gift
            }
        }, 0)
    }

    private fun doGift() {
        GiftDialog(this)
                .builder
                .setToUserId(userInfo.userId)
                .setToUserName(userInfo.nickname)
                .setToUserHead(userInfo.headUrl)
                .setCallback { gift ->
                    if (gift != null) {
                        doSendGift(gift.id, gift.name, gift.price)
                    }
                }
                .show()
    }

    private fun doSendGift(giftId: Int, giftName: String?, cost: Int) {
        // An empty or null name falls back to "礼物". That makes name non-null, so the !! below
        // cannot throw.
        val name = if (TextUtils.isEmpty(giftName)) "礼物" else giftName
        doSend(MessageHelper.createGiftInfo(userInfo.userId, giftId, name!!, cost), {
            if (it) {
                // On success, plays the gift animation in sv_gift and reloads the profile.
                ResourceController.playGift(findViewById(R.id.sv_gift), giftId)
                loadData()
            }
        })
    }

    /**
     * A null info returns without invoking callBack. The request is not added to hmRequstCallList,
     * unlike the other requests here.
     */
    fun doSend(info: MessageLocalData?, callBack: (success: Boolean) -> Unit = {}) {
        if (info == null) {
            return
        }

        val params = App.instance.createParamsByTokenAndUid()
        // The whole message goes as one JSON string under the single "info" parameter.
        params.put("info", GsonUtil.instance.toJson(info))

        val url = HttpUrl.messages_chatMessages
        val header = App.instance.createHeader(params)
        val method = HMRequest.method
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        for (key in header.keys) {
            builder.addHeader(key, header[key])
        }
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        Logger.t("HMRequest").w(Date().toString() + "\n" + method + "\nurl:" + url)
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        call.execute(object : Callback<String>() {
            override fun parseNetworkResponse(response: Response, id: Int): String {
                return response.body()!!.string()
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                callBack(false)
            }

            override fun onResponse(response: String, id: Int) {
                // Any response counts as success; only a transport error reports false.
                callBack(true)
            }
        }, 0)
    }

}
