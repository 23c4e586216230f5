/*
 * Shows the signed-in user's own profile page. Each resume fires two requests, one for the
 * authentication state and one for the profile. The profile reply is stored in mineInfo, copied to
 * App.instance.myInfo and drawn by refreshUI. Clicks on the profile rows open other screens, while
 * the refuse switch posts the flipped do-not-disturb flag and, on success, updates local state,
 * redraws and notifies MainActivity. All network calls go through the private request helper,
 * which builds an OkHttp call from HMRequest settings, registers it with the hosting BaseActivity
 * and parses the reply with Gson into the requested model class.
 */
package com.ralnevan.chujian.ui.activity.mine

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import com.google.gson.Gson
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.base.BaseFragment
import com.hm.library.expansion.setImageResourceByName
import com.hm.library.expansion.then
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.builder.OkHttpRequestBuilder
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.controller.KmsgController
import com.ralnevan.chujian.expansion.showHeadByOss
import com.ralnevan.chujian.expansion.showHeadByStatus
import com.ralnevan.chujian.http.AuthModel
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.MineInfoModel
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.WebActivity
import com.ralnevan.chujian.ui.activity.mine.auth.AuthActivity
import com.ralnevan.chujian.ui.activity.mine.personal.PersonalDeatilActivity
import com.ralnevan.chujian.ui.activity.mine.setting.SettingsActivity
import com.ralnevan.chujian.ui.activity.mine.share.ShareActivity
import com.ralnevan.chujian.ui.activity.video.FaceSettingsActivity
import com.ralnevan.chujian.ui.helper.UIHelper
import kotlinx.android.synthetic.main.fragment_mine.*
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.startActivity
import java.util.Date

/**
 * layoutResID defaults to the profile layout whose views are reached through the synthetic
 * imports.
 */
class MineFragment(override var layoutResID: Int = R.layout.fragment_mine) : BaseFragment() {

    /**
     * Authentication state from mine_checkAuth; it stays -1 until that reply arrives, and only the
     * value 2 sends a click to AuthActivity while any other value falls back to authUrl.
     */
    var isAuth = -1
    /**
     * Web page opened for authentication when isAuth is not 2; null or empty means the click does
     * nothing.
     */
    var authUrl: String? = null
    /**
     * Last profile from mine_home; null until the first valid reply, and both refreshUI and
     * doRefuse branch on it.
     */
    var mineInfo: UserInfo? = null

    override fun onResume() {
        super.onResume()
        // Reloading on each resume means edits made in screens opened from here appear on return.
        loadData()
    }

    fun onKmsgStatusChanged(isConnected: Boolean) {
        try {
            // Status is 1 while the messaging link is up, else 0; e.g. connected with isRefuse 1
            // in the login data gives 2, which shows the do-not-disturb label even though the link
            // is up.
            var status = then(KmsgController.isConnected(), 1) ?: 0
            if (status == 1) {
                if (App.instance.userLoginData?.userInfo?.isRefuse == 1) {
                    status = 2
                }
            }
            when (status) {
                1 -> {
                    tv_status.text = "在线"
                    tv_status.setTextColor(Color.parseColor("#2AF21C"))
                }
                2 -> {
                    tv_status.text = "勿扰"
                    tv_status.setTextColor(Color.parseColor("#F23939"))
                }
                else -> {
                    tv_status.text = "离线"
                    tv_status.setTextColor(Color.parseColor("#a8a8a6"))
                }
            }
            // The default head is drawn first, then replaced when OSSConfig.headUrl delivers a URL
            // for the uid and stored head path; the first uses mineInfo's sex, the callback uses
            // App.instance.uSex.
            iv_head.showHeadByStatus(null, UIHelper.defaultHead(mineInfo?.sex))
            OSSConfig.headUrl(App.instance.uid, mineInfo?.headUrl) {
                iv_head.showHeadByStatus(it, UIHelper.defaultHead(App.instance.uSex))
            }
        } catch (e: Exception) {
        }
    }

    override fun initUI() {
        // The numeric id is a raw resource id that onClick routes, like layout_personal, to
        // PersonalDeatilActivity.
        bindClicker(2131165532, R.id.layout_active)
        bindClicker(R.id.layout_concerns, R.id.layout_fans, R.id.iv_refuse)
        bindClicker(R.id.layout_video, R.id.layout_credit, R.id.layout_wallet)
        bindClicker(R.id.layout_share, R.id.layout_auth, R.id.layout_beautiful)
        bindClicker(R.id.layout_personal, R.id.layout_gift, R.id.layout_moment)
        bindClicker(R.id.layout_feedback, R.id.layout_config, R.id.layout_vip)
        super.initUI()
    }

    override fun loadData() {
        // One params map, built from token and uid, is sent with both requests.
        val params = App.instance.createParamsByTokenAndUid()
        // The two requests run independently and may return in either order; the auth reply only
        // sets fields read on click, so it triggers no redraw.
        request(HttpUrl.mine_checkAuth, params, AuthModel::class.java) { model ->
            model.data ?: return@request
            isAuth = model.data!!.isAuth
            authUrl = model.data!!.url
        }
        // A reply without data or info leaves the previous mineInfo and the screen untouched.
        request(HttpUrl.mine_home, params, MineInfoModel::class.java) { model ->
            model.data ?: return@request
            model.data!!.info ?: return@request
            mineInfo = model.data!!.info
            App.instance.myInfo = mineInfo
            // The share text is stored in ShareActivity's shared share_content field.
            ShareActivity.share_content = model.data!!.content
            refreshUI()
        }
    }

    override fun refreshUI() {
        // With profile data every field is drawn from mineInfo; without it, the fallback fills
        // only name, id, head and sex from App.instance.userInfo.
        mineInfo?.run {
            tv_nickname.text = nickName
            tv_id.text = "ID:$uid"
            onKmsgStatusChanged(KmsgController.isConnected())
            // is_vip 0 hides the badge; 2 shows the grey badge and any other non-zero value shows
            // the normal one.
            iv_vip.visibility = then(is_vip == 0, View.GONE) ?: View.VISIBLE
            iv_vip.setImageResource(then(is_vip == 2, R.mipmap.img_vip_grey_small) ?: R.mipmap.img_vip_small)
            iv_sex.setImageResource(then(sex == 1, R.mipmap.icon_man_small) ?: R.mipmap.icon_woman_small)
            if (authLevel > 0) {
                // The image is looked up by name, e.g. authLevel 3 loads img_auth_level_3.
                iv_auth_level.setImageResourceByName("img_auth_level_$authLevel")
                iv_auth_level.visibility = View.VISIBLE
            } else {
                iv_auth_level.visibility = View.INVISIBLE
            }
            tv_active_value.text = activeVal.toString()
            tv_concern_count.text = concern.toString()
            tv_fans_count.text = fans.toString()
            tv_signature.text = signature
            iv_refuse.visibility = View.VISIBLE
            // isRefuse 0 means calls are accepted: switch on and price shown, e.g. videoPrice 20
            // shows "20蘑菇/分钟"; any other value shows the switch off and the do-not-disturb text.
            iv_refuse.setImageResource(then(isRefuse == 0, R.mipmap.img_switch_on) ?: R.mipmap.img_switch_off)
            tv_price.text = then(isRefuse == 0, "${videoPrice}蘑菇/分钟") ?: "勿扰"
        } ?: let {
            tv_nickname.text = App.instance.userInfo?.nickName
            tv_id.text = "ID:${App.instance.uid}"
            iv_head.showHeadByOss(App.instance.uid, UIHelper.defaultHead(App.instance.userInfo?.sex), App.instance.userInfo?.headUrl, UIHelper.value_dp_50)
            // The fallback uses the full-size sex icons, unlike the small ones in the branch
            // above.
            iv_sex.setImageResource(then(App.instance.userInfo?.sex == 1, R.mipmap.icon_man) ?: R.mipmap.icon_woman)
        }
        super.refreshUI()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.layout_concerns -> context?.startActivity<MyFriendsListActivity>(ArgumentUtil.TYPE to 1)
            R.id.layout_fans -> context?.startActivity<MyFriendsListActivity>(ArgumentUtil.TYPE to 2)
            R.id.iv_refuse -> doRefuse()
            R.id.layout_video -> context?.startActivity<PriceSettingsActivity>()
            R.id.layout_credit -> context?.startActivity<CreditActivity>()
            R.id.layout_wallet -> context?.startActivity<MyWalletActivity>()
            // isAuth 2 opens AuthActivity; otherwise the page at authUrl opens, and nothing
            // happens when it is null or empty, including before mine_checkAuth answers.
            R.id.layout_auth, R.id.layout_active -> if (isAuth == 2) {
                context?.startActivity<AuthActivity>()
            } else if (!TextUtils.isEmpty(authUrl)) {
                context?.startActivity<WebActivity>(ArgumentUtil.URL to authUrl!!)
            }
            R.id.layout_moment -> context?.startActivity<MyMomentActivity>()
            2131165532, R.id.layout_personal -> context?.startActivity<PersonalDeatilActivity>()
            R.id.layout_share -> context?.startActivity<ShareActivity>()
            R.id.layout_config -> context?.startActivity<SettingsActivity>()
            R.id.layout_beautiful -> context?.startActivity<FaceSettingsActivity>()
            R.id.layout_feedback -> context?.startActivity<FeedbackActivity>()
            R.id.layout_vip -> context?.startActivity<VipCreditActivity>()
            R.id.layout_gift -> context?.startActivity<GiftWallActivity>()
        }
    }

    private fun doRefuse() {
        // Does nothing until a profile is loaded, because the new flag is computed from
        // mineInfo.isRefuse.
        mineInfo ?: return
        // Flips the flag: isRefuse 0 sends type 1, any other value sends 0.
        val type = then(mineInfo!!.isRefuse == 0, 1) ?: 0
        val params = App.instance.createParamsByTokenAndUid()
        params["type"] = type
        // onFailed shows a warning with no text on a network error; the handler also receives
        // replies whose result check failed, so hm_valid decides the branch.
        request(HttpUrl.mine_setRefuse, params, BaseModel::class.java, { showTipsWarning(null) }) { model ->
            if (model.hm_valid) {
                // Both the profile copy and the login data are updated because onKmsgStatusChanged
                // reads isRefuse from the login data.
                mineInfo!!.isRefuse = type
                try {
                    App.instance.userLoginData?.userInfo?.isRefuse = type
                } catch (e: Exception) {
                }
                refreshUI()
                // MainActivity.onKmsgStatusChanged is also called when a MainActivity instance
                // exists.
                MainActivity.instance?.onKmsgStatusChanged(KmsgController.isConnected())
                showTipsSuccess(model.hint)
            } else {
                showTipsWarning(model.hint)
            }
        }
    }

    /**
     * Sends [params] with the app headers to [url] and parses the body into [modelClass].
     * [handler] also runs when the result check fails; [onFailed] runs on a network error
     * unless the activity is already gone.
     */
    private fun <T : HMModel> request(url: String, params: HashMap<String, Any>, modelClass: Class<T>,
                                      onFailed: (() -> Unit)? = null, handler: (T) -> Unit) {
        // Headers are derived from the same params map that is sent as fields.
        val header = App.instance.createHeader(params)
        // The activity is captured once at call time; the callbacks test this reference to skip
        // work after it finishes.
        val activity: Activity? = this.activity
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        // GET uses a get builder; every other method posts, as JSON only for POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        } as OkHttpRequestBuilder<*>
        for (key in params.keys) {
            // Each value is sent as its toString form, e.g. an Int 1 becomes "1".
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // Drops the trailing "&", or the ":" of "header:" when there are no headers.
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // Only a live BaseActivity tracks the call in hmRequstCallList; exceptions there are
        // ignored and the request still runs.
        if (activity != null && activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    // drop calls that already got a response before tracking the new one
                    val callList = activity.hmRequstCallList
                    // Walks backwards so removeAt does not shift entries still to be checked.
                    for (i in callList.size - 1 downTo 0) {
                        if (callList[i].hasResponsed()) {
                            callList.removeAt(i)
                        }
                    }
                    activity.hmRequstCallList.add(call)
                } catch (e: Exception) {
                }
            }
        }
        call.execute(object : Callback<HMModel>() {
            // Returns null when the body cannot be read or parsed into modelClass.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val s = response.body()?.string()
                    Logger.t("HMRequest").w(s.toString())
                    Logger.t("HMRequest").json(s.toString())
                    return Gson().fromJson(s, modelClass)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                // Marks the call answered so a later request can prune it from the activity's
                // list.
                call.setHasResponse(true)
                try {
                    // An error whose message is itself JSON for modelClass is handled as a normal
                    // response, and the failure path below is skipped.
                    val model = Gson().fromJson(e.message, modelClass)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")
                try {
                    val message = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage.invoke(activity, message)
                        }
                        if (activity is BaseActivity) {
                            activity.cancelLoading()
                        }
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                // onFailed runs when there is no activity or a live one; a finishing or destroyed
                // activity skips it.
                if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                    onFailed?.invoke()
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // A failed check only logs here; the handler still runs, which is why callers
                    // test fields such as hm_valid.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                    }
                    if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
                        return
                    }
                    // Exceptions from the cast or the handler are caught below, logged and not
                    // rethrown.
                    handler(modelClass.cast(response))
                } catch (e: Exception) {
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
}
