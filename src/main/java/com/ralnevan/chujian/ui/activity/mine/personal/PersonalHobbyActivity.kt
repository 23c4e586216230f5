/*
 * Lets the user pick up to three hobby tags from a list fetched from the server and then save the
 * choice. checkParams first points current_list at the hobby list in
 * PersonalDeatilActivity.myInfo. initUI then installs PrivateAdapter in a wrapping flexbox
 * RecyclerView. loadData fills the adapter and drops any saved tag the server no longer offers.
 * Taps in the adapter toggle entries in current_list, which binding reads to colour each tag.
 * doSave sends that list as JSON and closes the screen on a valid reply; both requests build their
 * OkHttp call by hand and register it in hmRequstCallList.
 */
package com.ralnevan.chujian.ui.activity.mine.personal

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.gson.Gson
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.then
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.ui.resource.round.RoundCornerBorderTextView
import com.hm.library.util.GsonUtil
import com.hm.library.util.TextUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.UserExtendConfig
import com.ralnevan.chujian.http.UserHubbyConfigModel
import com.ralnevan.chujian.ui.helper.UIHelper
import java.util.Date
import okhttp3.Call
import okhttp3.Response

/**
 * 个人爱好
 */
class PersonalHobbyActivity : BaseActivity() {

    /**
     * Holds the selected tag descriptions; onClick keeps it at three entries or fewer, and every
     * bind reads it to decide whether a tag is drawn as selected.
     */
    var current_list: ArrayList<String> = arrayListOf()

    /**
     * -0x1 is the ARGB int 0xFFFFFFFF, so the status bar background is opaque white, paired with
     * dark status bar icons.
     */
    public override fun setUIParams() {
        setHideActionBar(false)
        setStatusBarBgColor(-0x1)
        setStatusBarDarkTheme(true)
        setLayoutResID(R.layout.activity_my_hobby)
    }

    /**
     * Keeps the activity so it can read and change current_list and the tv_total counter; the
     * adapter itself is the click listener for every item row.
     */
    private class PrivateAdapter(var activity: PersonalHobbyActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
            View.OnClickListener
    {
        private var list: List<UserExtendConfig> = ArrayList()
        // A null list becomes an empty one, so getItemCount returns 0 instead of failing; the
        // whole list is redrawn after each call.
        fun setData(list: List<UserExtendConfig>?) {
            if(list==null){
                this.list= ArrayList()
            }else{
                this.list = list
            }
            notifyDataSetChanged()
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View = LayoutInflater.from(activity).inflate(R.layout.item_hobby, parent, false)
            return ItemViewHolder(view)
        }

        // A tag counts as selected only when its desct is present in current_list, so selection
        // survives rebinds and recycling.
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ItemViewHolder) {
                val desct: String? = list[position].desct
                val isSelected = activity.current_list.contains(desct)
                holder.tv_content.setText(desct)
                // The null checks below supply the defaults: unselected tags get a light grey
                // background and grey text, while selected tags get white text.
                var bgColor: Int? = isSelected then UIHelper.randomColor
                if (bgColor == null) bgColor = Color.parseColor("#E6E6E6")
                var textColor: Int? = isSelected then -0x1
                if (textColor == null) textColor = Color.parseColor("#bbbbbb")
                // Normal and pressed states get the same colours, so pressing a tag does not
                // change its look; updateUI applies the new colours, and the parent row is then
                // tagged with the position that onClick reads back.
                holder.tv_content.setmTextColor(textColor)
                holder.tv_content.setmTextColorPressed(textColor)
                holder.tv_content.setmBackgroundColor(bgColor)
                holder.tv_content.setmBackgroundColorPressed(bgColor)
                holder.tv_content.updateUI()
                (holder.tv_content.parent as View).tag = position
                (holder.tv_content.parent as View).setOnClickListener  (this)
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

        // A row whose tag is not an Int is ignored. For example, with three tags already chosen,
        // tapping a fourth only shows the limit tip, while tapping a chosen one removes it and the
        // count drops to 2.
        override fun onClick(view: View) {
            var tag: Int
            try {
                tag = (view.tag) as Int
            } catch (e: Exception) {
                return
            }
            // The position comes from the row tag set at bind time and indexes the adapter's
            // current list.
            val desct: String? = list[tag].desct
            // Tags with an empty description can never be selected, which also makes the desct!!
            // below non-null.
            if (TextUtil.isEmpty(desct)) {
                return
            }
            if (activity.current_list.contains(desct)) {
                activity.current_list.remove(desct)
            } else {
                if (activity.current_list.size >= 3) {
                    activity.showTips("您最多选择3个标签")
                    return
                }
                activity.current_list.add(desct!!)
            }
            // Only the tapped item is rebound to update its colours, and the counter text is
            // refreshed to match the new size.
            notifyItemChanged(tag)
            activity.findViewById<TextView>(R.id.tv_total).setText("" + activity.current_list.size)
        }
        class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var tv_content: RoundCornerBorderTextView = view.findViewById(R.id.tv_content)
        }
    }

    /**
     * Without myInfo the screen warns, finishes and returns false. Otherwise current_list becomes
     * the very same list object as myInfo's hobby, so every later add or remove also changes that
     * list.
     */
    override fun checkParams(): Boolean {
        if (PersonalDeatilActivity.myInfo == null) {
            showTipsWarning("参数错误")
            finish()
            return false
        }
        if (PersonalDeatilActivity.myInfo!!.hobby != null) {
            current_list = PersonalDeatilActivity.myInfo!!.hobby!!
        }
        return true
    }

    /**
     * The save label triggers doSave. The flexbox manager lays tags out in rows that wrap to new
     * lines, left-aligned. The adapter starts empty until loadData delivers the list.
     */
    override fun initUI() {
        setTitle("个人爱好")
        setTitleRightLabel("  保存  ", Color.parseColor("#74befd")) {
            doSave()
        }
        val flexboxLayoutManager = FlexboxLayoutManager(this)
        flexboxLayoutManager.flexDirection = FlexDirection.ROW
        flexboxLayoutManager.flexWrap = FlexWrap.WRAP
        flexboxLayoutManager.justifyContent = JustifyContent.FLEX_START
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = flexboxLayoutManager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = PrivateAdapter(this)
        findViewById<TextView>(R.id.tv_total).text = "" + current_list.size
        super.initUI()
    }

    /**
     * Sends the selection as a JSON array string under "hobby", on top of the token and uid
     * parameters. For example, ["a","b"] is sent as the text ["a","b"].
     */
    private fun doSave() {
        val map = App.instance.createParamsByTokenAndUid()
        val hobbyJson: String = GsonUtil.toJson(current_list)
        map["hobby"] = hobbyJson
        val url: String = HttpUrl.user_setUserInfo
        val header = App.instance.createHeader(map)
        val activity: Activity? = this
        val method = HMRequest.method
        val needCallBack = HMRequest.baseNeedCallBack
        val needToastMSG = HMRequest.baseNeedToastMSG
        // GET uses query parameters; any other method posts, with a JSON body only when the method
        // is POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in map.keys) {
            builder.addParams(key, map[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // Strips the trailing "&". For example, header {k=v} logs as "\nheader:k=v", while an
        // empty header loses the colon instead and logs "\nheader".
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        // fullURL is used only in the logs; the request itself uses url and gets its parameters
        // from the builder.
        val fullURL = HMRequest.getFullURL(url, map)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // Before registering the new call, calls that have already responded are pruned, walking
        // backwards so that removeAt never shifts an index not yet visited; any failure here is
        // swallowed and the request still runs.
        if (activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    val callList = activity.hmRequstCallList
                    for (index in callList.size - 1 downTo 0) {
                        if (callList[index].hasResponsed()) {
                            callList.removeAt(index)
                        }
                    }
                    activity.hmRequstCallList.add(call)
                } catch (e: Exception) {
                }
            }
        }
        // The request id passed is 0, and each callback below marks the call as responded so the
        // next prune can drop it.
        call.execute(object : Callback<HMModel>() {
            // The body is read once, logged and parsed as BaseModel; a read or parse failure
            // returns null.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val body: String? = response.body()?.string()
                    Logger.t("HMRequest").w(body.toString())
                    Logger.t("HMRequest").json(body.toString())
                    return Gson().fromJson(body, BaseModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            // If the exception message parses as a BaseModel, it is handled exactly like a normal
            // reply through onResponse; a null message gives a null model and falls through to the
            // error path.
            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    val model: HMModel? = Gson().fromJson(e.message, BaseModel::class.java)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                // When no model could be parsed, the parsed error text is shown only if toasts are
                // enabled and the screen is still alive, and any loading indicator is dismissed.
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
            }

            // The result check may already show a message; a failed check stops here unless
            // baseNeedCallBack is set.
            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        // a failed result still reaches the handler when callbacks are wanted
                        if (!needCallBack) {
                            return
                        }
                    }
                    // activity is this and so never null here; the reply is acted on only while
                    // the screen is neither finishing nor destroyed.
                    if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                        // If hm_valid is false the screen stays open, so the user can try saving
                        // again.
                        val model = response as BaseModel
                        if (!model.hm_valid) {
                            return
                        }
                        // A valid save shows the server's hint and closes the screen.
                        showTipsSuccess(model.hint)
                        finish()
                    }
                } catch (e: Exception) {
                    // Any exception, including a failed cast, is logged and never rethrown, so a
                    // bad reply leaves the screen open.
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
    //爱好列表
    override fun loadData() {
        // Fetches the hobby choices with the same request pipeline as doSave, but parses replies
        // as UserHubbyConfigModel and closes the screen on failure.
        val map = App.instance.createParamsByTokenAndUid()
        val url: String = HttpUrl.user_getHobbyConfig
        val header = App.instance.createHeader(map)
        val activity: Activity? = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in map.keys) {
            builder.addParams(key, map[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        val fullURL = HMRequest.getFullURL(url, map)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        if (activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    val callList = activity.hmRequstCallList
                    for (index in callList.size - 1 downTo 0) {
                        if (callList[index].hasResponsed()) {
                            callList.removeAt(index)
                        }
                    }
                    activity.hmRequstCallList.add(call)
                } catch (e: Exception) {
                }
            }
        }
        call.execute(object : Callback<HMModel>() {
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val body: String? = response.body()?.string()
                    Logger.t("HMRequest").w(body.toString())
                    Logger.t("HMRequest").json(body.toString())
                    // A failure to read or parse the body yields null instead of a model.
                    return Gson().fromJson(body, UserHubbyConfigModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    // As in doSave, an exception message that parses as a model is routed to
                    // onResponse, and in that case the screen stays open.
                    val model: HMModel? = Gson().fromJson(e.message, UserHubbyConfigModel::class.java)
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
                // Without a usable list there is nothing to choose, so the screen warns and closes
                // even after any toast shown above.
                if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                    showTipsWarning("请求失败")
                    finish()
                }
            }

            // The reply is applied even when the result check fails, as the existing comment
            // notes.
            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        // the list is still refreshed after a failed result check
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                    }
                    if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                        val model = response as UserHubbyConfigModel
                        // NO_MORE is treated as an empty list. Then every saved selection fails
                        // the match below, current_list is emptied and the counter shows 0.
                        if (model.code == AppCode.NO_MORE) {
                            model.data = ArrayList()
                        }

                        //不存在的收藏,删除
                        try {
                            // Walks current_list from the end so that removeAt(j) never skips an
                            // entry. For example, with [A,B,C] selected and data holding A and C,
                            // B is removed and the counter shows 2. A null data list makes data!!
                            // throw, which the outer catch swallows, leaving the selection
                            // unchanged.
                            for (j in current_list.indices.reversed()) {
                                var contains = false
                                for (k in model.data!!.indices) {
                                    if (model.data!![k].desct == current_list[j]) {
                                        contains = true
                                        break
                                    }
                                }
                                if (!contains) {
                                    try {
                                        current_list.removeAt(j)
                                    } catch (es: Exception) {
                                    }
                                }
                            }
                        } catch (e: Exception) {
                        }
                        //更新当前选择数量
                        findViewById<TextView>(R.id.tv_total).text = "" + current_list.size
                        // The cast holds because initUI installed a PrivateAdapter; a null data
                        // list reaches setData and is shown as empty.
                        val adapter = findViewById<RecyclerView>(R.id.recyclerView).adapter as PrivateAdapter
                        adapter.setData(model.data)
                    }
                } catch (e: Exception) {
                    // Stack traces are printed only in debug mode; otherwise a non-empty message
                    // is logged and the failure is not rethrown.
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
