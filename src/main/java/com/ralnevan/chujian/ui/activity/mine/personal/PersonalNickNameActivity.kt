/*
 * Lets the user change their nickname. The edit box starts with the stored nickname, a wrapping
 * list shows suggested names fetched from the server, tapping a suggestion copies it into the box,
 * and the title's right label submits the box. loadData and doSave each build an OkHttp request by
 * hand from the token/uid parameters and headers, then record the call in the page's request list.
 * Each then handles the reply in its own callback. loadData's reply feeds PrivateAdapter.setData,
 * and doSave's reply shows the server hint and closes the page. The adapter writes back into the
 * activity's edit box by view id, which is why it holds the activity.
 */
package com.ralnevan.chujian.ui.activity.mine.personal

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.gson.Gson
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.showSoftInput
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
import com.ralnevan.chujian.http.StringArrayListModel

import java.util.ArrayList
import java.util.Date

import kotlinx.android.synthetic.main.activity_my_nickname.*

import okhttp3.Call
import okhttp3.Response

import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * Configured through BaseActivity hooks: setUIParams supplies window settings and the layout, and
 * initUI then wires the views from that layout.
 */
class PersonalNickNameActivity : BaseActivity() {

    /**
     * initUI reads ed_name, tv_change and recyclerView from the layout set here, so the layout id
     * must be supplied in this hook.
     */
    override fun setUIParams() {
        setHideActionBar(false)
        setStatusBarBgColor(Color.WHITE)
        setStatusBarDarkTheme(true)
        setLayoutResID(R.layout.activity_my_nickname)
    }

    override fun initUI() {

        setTitle("修改昵称")
        // The spaces pad the label's tap area; tapping it runs doSave.
        setTitleRightLabel("  确定  ", Color.parseColor("#74befd")) {
            doSave()
        }


        // ROW with WRAP lays the suggestion items left to right and starts a new line when one is
        // full, with each line packed at the start.
        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.flexWrap = FlexWrap.WRAP
        layoutManager.justifyContent = JustifyContent.FLEX_START
        recyclerView.layoutManager = layoutManager
        // The adapter starts empty and is filled only when a loadData reply arrives.
        recyclerView.adapter = PrivateAdapter(this)


        // 用户默认昵称
        ed_name.setText(App.instance.userInfo?.nickName)

        // 换一个
        tv_change.onClick {
            // Each tap requests a fresh list, and setData replaces the shown suggestions as a
            // whole.
            loadData()
        }

        // The base class's initUI runs last, after the views here are set up.
        super.initUI()
    }

    private fun doSave() {

        // Trimming makes whitespace-only input count as empty, which shows a warning and reopens
        // the keyboard instead of sending.
        val name = ed_name.text.toString().trim()
        if (TextUtil.isEmpty(name)) {
            showTipsWarning("请选择您的昵称")
            ed_name.showSoftInput()
            return
        }

        // The same map feeds the request parameters, the header builder and the logged URL.
        val map = App.instance.createParamsByTokenAndUid()
        map.put("nickName", name)

        val url = HttpUrl.user_setUserInfo
        // The header is built after nickName is put into the map, so createHeader sees the final
        // parameters.
        val header = App.instance.createHeader(map)
        // This is the activity itself, typed as a nullable Activity so the callback code can test
        // it with the same checks.
        val activity: Activity? = this
        // The method and flags are read once here, so the callbacks use the values captured when
        // the request was sent.
        val method = HMRequest.method
        val needCallBack = HMRequest.baseNeedCallBack
        val needToastMSG = HMRequest.baseNeedToastMSG

        // 组装请求参数与请求头
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in map.keys) {
            // Each value is sent via toString, so a null value is sent as the text "null".
            builder.addParams(key, map[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // Drops the trailing "&": headers a=1 and b=2 give "\nheader:a=1&b=2&", which becomes
        // "\nheader:a=1&b=2".
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        // The full URL is used only for logging; the request itself uses the bare url, with the
        // parameters added through the builder.
        val fullUrl = HMRequest.getFullURL(url, map)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullUrl$headerLog")

        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)

        // 记录到页面的请求列表，并清理已响应的请求
        if (activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    val hmRequstCallList = activity.hmRequstCallList
                    // The list is walked from the end so removals do not shift unvisited indices:
                    // with three calls where indices 0 and 2 have responded, index 2 is removed,
                    // then index 0.
                    for (index in hmRequstCallList.size - 1 downTo 0) {
                        if (hmRequstCallList[index].hasResponsed()) {
                            hmRequstCallList.removeAt(index)
                        }
                    }
                    activity.hmRequstCallList.add(call)
                } catch (e: Exception) {
                }
            }
        }

        call.execute(object : Callback<HMModel>() {

            // The body is logged and then parsed into BaseModel; a parse failure is logged and
            // yields null.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val body = response.body()?.string()
                    Logger.t("HMRequest").w(body.toString())
                    Logger.t("HMRequest").json(body.toString())
                    return Gson().fromJson(body, BaseModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            // The call is marked as responded first, so the next pruning pass drops it even if
            // handling below fails.
            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    // If the error message carries JSON that parses as a model, it is handled as a
                    // normal response and the generic error path is skipped.
                    val model: HMModel? = Gson().fromJson(e.message, BaseModel::class.java)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullUrl$headerLog\n$e\n${e.message}")
                try {
                    // The error text is shown only when toasts are enabled and the page is alive,
                    // and the loading indicator is closed either way.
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

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // When checkResult rejects the reply, it is logged; if needCallBack is set,
                    // the same alive check, hm_valid check, hint and finish as the accepted path
                    // follow, and otherwise nothing more happens.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullUrl$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
                                return
                            }
                            val model = response as BaseModel
                            if (!model.hm_valid) {
                                return
                            }
                            showTipsSuccess(model.hint)
                            // The page closes right after the success hint.
                            finish()
                        }
                        return
                    }

                    if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
                        return
                    }
                    val model = response as BaseModel
                    if (!model.hm_valid) {
                        return
                    }
                    showTipsSuccess(model.hint)
                    finish()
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


    /**
     * Requests the suggestion list using only the token/uid parameters and parses the reply as
     * StringArrayListModel; the request setup matches doSave.
     */
    override fun loadData() {

        val map = App.instance.createParamsByTokenAndUid()

        val url = HttpUrl.user_getNickNameLIst
        val header = App.instance.createHeader(map)
        val activity: Activity? = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG

        // 组装请求参数与请求头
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

        val fullUrl = HMRequest.getFullURL(url, map)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullUrl$headerLog")

        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)

        // 记录到页面的请求列表，并清理已响应的请求
        if (activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    val hmRequstCallList = activity.hmRequstCallList
                    for (index in hmRequstCallList.size - 1 downTo 0) {
                        if (hmRequstCallList[index].hasResponsed()) {
                            hmRequstCallList.removeAt(index)
                        }
                    }
                    activity.hmRequstCallList.add(call)
                } catch (e: Exception) {
                }
            }
        }

        call.execute(object : Callback<HMModel>() {

            // The body is parsed as StringArrayListModel here, so onResponse can cast the model
            // and read its string list.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val body = response.body()?.string()
                    Logger.t("HMRequest").w(body.toString())
                    Logger.t("HMRequest").json(body.toString())
                    return Gson().fromJson(body, StringArrayListModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    // The same fallback applies: an error message that parses as
                    // StringArrayListModel is routed to onResponse.
                    val model: HMModel? = Gson().fromJson(e.message, StringArrayListModel::class.java)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullUrl$headerLog\n$e\n${e.message}")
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
                // && binds tighter than ||, so this reads "activity is null, or it is neither
                // finishing nor destroyed". A failed suggestion load keeps the page and the typed
                // name.
                if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                    showTipsWarning("请求失败")
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullUrl$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
                            return
                        }
                        // The same list update runs whether or not checkResult accepts the reply,
                        // as long as the page is still alive.
                        val model = response as StringArrayListModel
                        // The NO_MORE code swaps the data for an empty list, so the old
                        // suggestions are cleared rather than left on screen.
                        if (model.code == AppCode.NO_MORE) {
                            model.data = ArrayList<String>()
                        }
                        (recyclerView.adapter as PrivateAdapter).setData(model.data)
                        return
                    }

                    if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
                        return
                    }
                    val model = response as StringArrayListModel
                    if (model.code == AppCode.NO_MORE) {
                        model.data = ArrayList<String>()
                    }
                    (recyclerView.adapter as PrivateAdapter).setData(model.data)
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

    /**
     * The adapter is its own click listener for every row, and each row finds its item through the
     * position stored in its tag.
     */
    class PrivateAdapter(var activity: PersonalNickNameActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

        override fun onClick(view: View) {

            // A missing or non-Int tag makes the click do nothing.
            var position: Int = -1
            try {
                position = view.tag as Int
            } catch (e: Exception) {
                return
            }

            val nickName = list.get(position)

            // An empty suggestion is ignored, leaving the typed name unchanged.
            if (TextUtil.isEmpty(nickName)) {
                return
            }

            // The edit box is looked up by id on the activity passed in at construction.
            activity.findViewById<EditText>(R.id.ed_name).setText(nickName)
        }

        private var list: List<String> = ArrayList<String>()

        /**
         * Null becomes an empty list; otherwise the adapter holds the given list object.
         * notifyDataSetChanged then redraws every row.
         */
        fun setData(list: List<String>?) {
            if (list == null) {
                this.list = ArrayList<String>()
            } else {
                this.list = list!!
            }
            notifyDataSetChanged()
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(activity)
            val view = inflater.inflate(R.layout.item_nickname, parent, false)
            val viewHolder = ItemViewHolder(view)
            return viewHolder
        }

        /**
         * The tag and listener go on tv_content's parent, the row container, so the whole row is
         * tappable. They are reset on every bind because holders are reused for other positions.
         */
        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

            if (viewHolder is ItemViewHolder) {

                val nickName = list.get(position)
                viewHolder.tv_content.setText(nickName)
                (viewHolder.tv_content.getParent() as View).tag = ( position)
                (viewHolder.tv_content.getParent() as View).setOnClickListener(this)

            }
        }

        /**
         * The count follows the current list, which is empty until setData is called with data.
         */
        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * Looks up tv_content once at construction, so binding does not search the view tree
         * again.
         */
        class ItemViewHolder : RecyclerView.ViewHolder {

            lateinit var tv_content: RoundCornerBorderTextView

            constructor(itemView: View) : super(itemView) {

                tv_content = itemView.findViewById(R.id.tv_content)
            }
        }

    }
}
