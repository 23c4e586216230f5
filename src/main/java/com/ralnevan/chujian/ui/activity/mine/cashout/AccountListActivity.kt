/*
 * Shows the user's saved payout accounts in a list whose header has entries for adding a bank card
 * or an Alipay account, and lets the user delete an account or pick one to cash out to.
 * setUIParams configures the inherited list screen, initAdapter adds the header, the footer and
 * the click targets, and loadData fetches the accounts and hands them to loadCompleted. Once a
 * valid list has arrived, onResume reloads it each time the screen comes back. Tapping a row
 * passes the account to CashOutActivity through a static field, and deleting sends a request and
 * removes the matching row on success.
 */
package com.ralnevan.chujian.ui.activity.mine.cashout

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.base.BaseListActivity
import com.hm.library.expansion.then
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.ui.resource.view.EasySwipeMenuLayout
import com.hm.library.ui.resource.view.State
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.http.AccountData
import com.ralnevan.chujian.http.AccoutnListModel
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.HttpUrl
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.internals.AnkoInternals
import java.util.Date

/**
 * Each row is one AccountData, and the inherited list base owns the adapter that loadData fills
 * through loadCompleted.
 */
class AccountListActivity : BaseListActivity<AccountData>() {
    lateinit var headView:View
    /**
     * Refresh and load-more are off, so the whole account list arrives in one page, while
     * auto-load is on.
     */
    override fun setUIParams() {
        setStatusBarBgColor(Color.parseColor("#40ADFD"))
        setStatusBarDarkTheme(false)
        setCanRefesh(false)
        setCanLoadmore(false)
        setAutoLoad(true)
        setLayoutResID(R.layout.activity_my_account)
        setItemResID(R.layout.item_my_account)
        setList_backgroundColor(Color.TRANSPARENT)
    }
    /**
     * Stays false until a valid list response has been handled, so onResume reloads only after
     * data has come back at least once, for example when returning from the add-account or signing
     * screens.
     */
    var hasLoadData = false
    override fun onResume() {
        super.onResume()
        if (hasLoadData)loadRefresh()
    }
    /**
     * The header is added before the footer, so it takes adapter position 0 and every data row
     * sits one position later, which showItemMenu relies on.
     */
    override fun initAdapter() {
        super.initAdapter()
        headView = layoutInflater.inflate(R.layout.v_my_account_add,null)
        adapter?.addHeaderView(headView)
        headView.findViewById<RelativeLayout>(R.id.layout_bank).setOnClickListener(this)
        headView.findViewById<RelativeLayout>(R.id.layout_alipay).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_edit).setOnClickListener(this)
        //底部留出空白
        val footView = View(this)
        footView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT
            , resources.getDimension(R.dimen.dp_20).toInt())
        adapter?.addFooterView(footView)


        // Taps on the delete button and on the row body are routed to onItemChildClick rather than
        // to a whole-item click.
        adapter?.addChildClickViewIds(R.id.iv_del,R.id.content)
    }
    /**
     * The request is built here by hand: GET or POST according to HMRequest.method, with every
     * param turned into a string and every header both added and collected into a log line.
     */
    override fun loadData() {
        val params = App.instance.createParamsByTokenAndUid()
        val url = HttpUrl.mine_accountList
        val header = App.instance.createHeader(params)
        val activity: Activity? = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        // Fixed to true, so the result is always applied while the screen is alive; doDel instead
        // takes HMRequest.baseNeedCallBack.
        val needCallBack = true
        val cache = false

        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, "${params[key]}")
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog += "$key=${header[key]}&"
        }
        // Drops the last character: header {a=1} gives "\nheader:a=1&" and then "\nheader:a=1",
        // while an empty header gives "\nheader:" and then "\nheader".
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")

        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        //记录请求，先清掉已响应的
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
            override fun parseNetworkResponse(
                response: Response,
                id: Int
            ): HMModel? {
                try {
                    // The body is read once and logged, then parsed as AccoutnListModel; any read
                    // or parse failure yields null.
                    val json = response.body()?.string()
                    Logger.t("HMRequest").w("$json")
                    Logger.t("HMRequest").json("$json")
                    return Gson().fromJson(json, AccoutnListModel::class.java)
                } catch (e: Exception) {
                    Logger.e("${e.message}")
                }
                return null
            }
            // The exception message is first tried as a JSON body. If it parses, it is handled by
            // onResponse exactly like a normal reply.
            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    val model: HMModel? = Gson().fromJson(e.message, AccoutnListModel::class.java)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : ${e.message}")
                        return
                    }
                } catch (e: Exception) {
                    Logger.e("${e.message}")
                }

                Logger.t("HMRequest").e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")

                // When the error is not a parsable body, a message is shown (if toasts are
                // enabled) and the loading indicator is cancelled, but only while the activity is
                // still alive.
                try {
                    val str = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage(activity, str)
                        }
                        if (activity is BaseActivity) {
                            activity.cancelLoading()
                        }
                    }
                } catch (e: Exception) {
                    Logger.e("${e.message}")
                }

                // A failed list load shows a blank warning and closes the screen instead of
                // leaving an empty list.
                if (needCallBack && (activity == null || (!activity.isFinishing && !activity.isDestroyed))) {
                    showTipsWarning(null)
                    finish()
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)

                    // When checkResult fails, the failure is logged, but the payload is still
                    // applied here while the activity is alive, in the same way as the success
                    // branch below.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n${GsonUtil.instance.toJson(response)}")

                        if (needCallBack && (activity == null || (!activity.isFinishing && !activity.isDestroyed))) {
                            val data = response as AccoutnListModel
                            // A reply marked invalid shows its hint as a warning and closes the
                            // screen.
                            if (!data.hm_valid) {
                                showTipsWarning(data.hint)
                                finish()
                                return
                            }

                            hasLoadData = true
                            // A missing data or account field counts as an empty list.
                            val list = data.data?.account ?: arrayListOf<AccountData>()
                            // Edit is hidden when there is nothing to edit: 0 accounts gives GONE,
                            // 2 accounts give VISIBLE.
                            findViewById<TextView>(R.id.tv_edit).visibility = (list.size == 0).then(View.GONE) ?: View.VISIBLE
                            loadCompleted(list)
                        }

                        return
                    }

                    // cache is always false here, so replies are never stored.
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }

                    if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                        val data = response as AccoutnListModel
                        if (!data.hm_valid) {
                            showTipsWarning(data.hint)
                            finish()
                            return
                        }

                        hasLoadData = true
                        val list = data.data?.account ?: arrayListOf<AccountData>()
                        findViewById<TextView>(R.id.tv_edit).visibility = (list.size == 0).then(View.GONE) ?: View.VISIBLE
                        loadCompleted(list)
                    }
                } catch (e: Exception) {
                    if (HMApp.debugMode) {
                        e.printStackTrace()
                    }
                    if (!TextUtils.isEmpty(e.message)) Logger.e("${e.message}")
                }

                return
            }

        }, 0)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            // The back icon just closes this screen.
            R.id.iv_back->{
                finish()
            }
            R.id.layout_bank->{//银行卡
                // TYPE 1 opens the add screen for a bank card, matching getItemView, where any
                // type other than 0 is shown as a bank card.
                AnkoInternals.internalStartActivity(this, AccountAddActivity::class.java, arrayOf(ArgumentUtil.TYPE to 1))
            }
            R.id.layout_alipay->{//支付宝签约:1，否:0

                // isNetSign is read from the wallet cached on App; "0" leads to SignActivity
                // first, "1" opens the add screen with TYPE 0, and any other value, null included,
                // does nothing.
                val netSign = App.instance.myWallet?.isNetSign

                if (netSign == "0"){//去签约
                    AnkoInternals.internalStartActivity(this, SignActivity::class.java, arrayOf())
                }else if (netSign == "1"){
                    AnkoInternals.internalStartActivity(this, AccountAddActivity::class.java, arrayOf(ArgumentUtil.TYPE to 0))
                }

            }
            R.id.tv_edit->{
                // The Edit text view toggles the swipe menus through showItemMenu.
                showItemMenu()
            }
        }
    }

    /**
     * Does nothing while the list is empty, and otherwise toggles on the label. In "取消" mode the
     * label goes back to "编辑" and every data row's swipe menu is closed; rows start at adapter
     * position i+1 because of the header, so data index 0 is position 1. Entering edit mode opens
     * only the first row's menu. A row whose view is not available gives null and is skipped.
     */
    private fun showItemMenu(){
        if (adapter != null && adapter!!.data.size != 0) {
            if ((findViewById<TextView>(R.id.tv_edit)).text.toString() == "取消"){
                findViewById<TextView>(R.id.tv_edit).text = "编辑"
                for (i in 0 until adapter!!.data.size) {
                    (adapter!!.getViewByPosition(i+1, R.id.layout_item) as EasySwipeMenuLayout?)?.handlerSwipeMenu(
                        State.CLOSE)
                }
            }else{
                findViewById<TextView>(R.id.tv_edit).text = "取消"
                (adapter!!.getViewByPosition(1, R.id.layout_item) as EasySwipeMenuLayout?)?.handlerSwipeMenu(
                    State.RIGHTOPEN)
            }
        }
    }

    /**
     * An account of type 0 is labelled and styled as Alipay, with its icon and the dark blue card;
     * any other type gets the bank card label, icon and dark green card.
     */
    override fun getItemView(holder: BaseViewHolder, position: Int, item: AccountData) {
        holder.setText(R.id.tv_type,(item.type == 0).then("支付宝")?:"银行卡")
            .setText(R.id.tv_name,item.userName)
            .setText(R.id.tv_account,item.account)
            .setImageResource(R.id.iv_type,(item.type == 0).then(R.mipmap.img_alipay)?:R.mipmap.img_bank)
            .setBackgroundResource(R.id.content,(item.type == 0).then(R.drawable.corners_darkblue_5)?:R.drawable.corners_darkgreen_5)
    }

    override fun onItemChildClick(
        adapter: BaseQuickAdapter<*, *>,
        view: View,
        position: Int
    ) {
        // If the position cannot be read from the adapter data, or the item is not an AccountData,
        // the tap is ignored.
        val data = try {
            adapter.data[position] as AccountData
        }catch (e : Exception){
            return
        }

        // The delete button is taken to sit two levels below its row's EasySwipeMenuLayout, and
        // that menu is closed before the request is sent.
        if (view.id == R.id.iv_del){
            (view.parent.parent as EasySwipeMenuLayout).handlerSwipeMenu(State.CLOSE)
            doDel(data.id,position)
        }else{
            // The selected account is handed over through a static field, which must be set before
            // CashOutActivity starts.
            CashOutActivity.data = data
            AnkoInternals.internalStartActivity(this, CashOutActivity::class.java, arrayOf())
        }
    }

    /**
     * 删除
     */
    private fun doDel(id:Int,position: Int){
        // Deletion needs the adapter, so nothing is sent without one.
        if (adapter == null) return

        val params = App.instance.createParamsByTokenAndUid()
        // The account id is added to the params before createHeader receives them.
        params["id"] = id
        // The id is kept as a val for the callback closure below.
        val accountId = id
        val url = HttpUrl.mine_deleteAccount
        val header = App.instance.createHeader(params)
        val activity: Activity? = this
        val method = HMRequest.method
        val needCallBack = HMRequest.baseNeedCallBack
        val needToastMSG = HMRequest.baseNeedToastMSG
        val cache = false

        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, "${params[key]}")
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog += "$key=${header[key]}&"
        }
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")

        // The call is built and tracked in the same way as in loadData: timeouts come from
        // HMRequest, and calls that have already responded are pruned before this one is recorded.
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        //记录请求，先清掉已响应的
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
            override fun parseNetworkResponse(
                response: Response,
                id: Int
            ): HMModel? {
                try {
                    val json = response.body()?.string()
                    Logger.t("HMRequest").w("$json")
                    Logger.t("HMRequest").json("$json")
                    // The delete reply carries no payload beyond the base fields, so it is parsed
                    // as BaseModel.
                    return Gson().fromJson(json, BaseModel::class.java)
                } catch (e: Exception) {
                    Logger.e("${e.message}")
                }
                return null
            }
            // As in loadData, a JSON error message is passed on to onResponse; otherwise the error
            // is shown and loading is cancelled, but the screen stays open.
            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    val model: HMModel? = Gson().fromJson(e.message, BaseModel::class.java)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : ${e.message}")
                        return
                    }
                } catch (e: Exception) {
                    Logger.e("${e.message}")
                }

                Logger.t("HMRequest").e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")

                try {
                    val str = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage(activity, str)
                        }
                        if (activity is BaseActivity) {
                            activity.cancelLoading()
                        }
                    }
                } catch (e: Exception) {
                    Logger.e("${e.message}")
                }

                if (needCallBack) {
                    if (activity == null || activity.isFinishing || !activity.isDestroyed) {
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)

                    // When checkResult fails, the reply is still applied if callbacks are wanted
                    // and the activity is alive.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n${GsonUtil.instance.toJson(response)}")

                        if (needCallBack && (activity == null || (!activity.isFinishing && !activity.isDestroyed))) {
                            val _data = response as BaseModel
                            // An invalid reply ends here quietly: no success tip is shown and no
                            // row is removed.
                            if (!_data.hm_valid) return
                            showTipsSuccess(_data.hint)

                            try{
                                // The row is looked up by account id when the response arrives. A
                                // failed removal is ignored so that the Edit visibility still updates.
                                val index = adapter?.data?.indexOfFirst { it.id == accountId } ?: -1
                                if (index >= 0) adapter?.removeAt(index)
                            }catch (e:Exception){
                            }
                            // Edit visibility is recomputed from what remains, so deleting the
                            // only account gives size 0 and hides Edit.
                            findViewById<TextView>(R.id.tv_edit).visibility = (adapter!!.data.size == 0).then(View.GONE) ?: View.VISIBLE

                        }

                        return
                    }

                    if (cache) {
                        Cacher.set(fullURL, response)
                    }

                    // The success path applies the same steps: check validity, show the hint,
                    // remove the row found by account id, and update Edit.
                    if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                        val _data = response as BaseModel
                        if (!_data.hm_valid) return
                        showTipsSuccess(_data.hint)
                        try{
                            val index = adapter?.data?.indexOfFirst { it.id == accountId } ?: -1
                            if (index >= 0) adapter?.removeAt(index)
                        }catch (e:Exception){
                        }
                        findViewById<TextView>(R.id.tv_edit).visibility = (adapter!!.data.size == 0).then(View.GONE) ?: View.VISIBLE

                    }
                } catch (e: Exception) {
                    // Any failure while applying the reply, such as a failed cast, is caught here;
                    // the stack trace is printed only in debug mode and the message is logged when
                    // present.
                    if (HMApp.debugMode) {
                        e.printStackTrace()
                    }
                    if (!TextUtils.isEmpty(e.message)) Logger.e("${e.message}")
                }

                return
            }

        }, 0)
    }
}
