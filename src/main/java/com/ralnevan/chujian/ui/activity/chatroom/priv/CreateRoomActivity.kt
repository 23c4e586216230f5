/*
 * Shows a form for naming a chat room and picking one group label, then sends a create request and
 * closes on success. checkParams reads an optional title and group index from the intent, and
 * initUI relies on them to prefill the name and preselect a label. The nested adapter writes the
 * tapped label's position into selectedGroupId, so a label's list index is the groupId sent.
 * doCreate checks the name, builds the request by hand through OkHttpUtils, and routes every
 * outcome into its local onResult, which either marks the room list for refresh and finishes or
 * shows a dialog.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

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
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.length
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.builder.OkHttpRequestBuilder
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.hm.library.ui.resource.round.RoundCornerBorderTextView
import com.hm.library.ui.resource.view.BaseDialog
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.hm.library.util.TextUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.RoomGroup
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.activity.chatroom.ChatRoomListActivity
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.sdk27.coroutines.onClick
import java.util.ArrayList
import java.util.Date

class CreateRoomActivity : BaseActivity() {
    /**
     * Assigned in initUI; using it earlier throws because it is lateinit.
     */
    private lateinit var adapter: PrivateAdapter
    /**
     * Set from the intent title extra; when it is non-empty, initUI prefills the name field and
     * relabels the screen and button.
     */
    var roomName: String? = null
    /**
     * Index into RoomGroup.getList(), not a separate id; defaults to 0, so the first label starts
     * highlighted when no ID extra is given.
     */
    var selectedGroupId: Int = 0
    override fun setUIParams() {
        setHideActionBar(false)
        setStatusBarBgColor(Color.WHITE)
        statusBarDarkTheme = true

        layoutResID = R.layout.activity_room_create
    }
    override fun checkParams(): Boolean {
        // These extras must be read before initUI runs, because initUI branches on roomName and
        // the adapter highlights by selectedGroupId.
        roomName = intent.getStringExtra(ArgumentUtil.TITLE)
        selectedGroupId = intent.getIntExtra(ArgumentUtil.ID, 0)
        return super.checkParams()
    }

    override fun initUI() {
        if (!TextUtil.isEmpty(roomName)) {
            title = "申请开播"
            findViewById<EditText>(R.id.ed_name).setText(roomName)
            findViewById<RoundCornerBorderButton>(R.id.btn_submit).text = "申请开播"
        } else {
            title = "创建房间"
        }
        // Flexbox with row direction and wrapping lets group labels of different widths flow
        // across several lines.
        val flexboxLayoutManager = FlexboxLayoutManager(this)
        //方向 主轴为水平方向，起点在左端
        flexboxLayoutManager.flexDirection = FlexDirection.ROW
        //按正常方向换行
        flexboxLayoutManager.flexWrap = FlexWrap.WRAP
        //左对齐
        flexboxLayoutManager.justifyContent = JustifyContent.FLEX_START
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = flexboxLayoutManager
        adapter = PrivateAdapter(this@CreateRoomActivity)
        adapter.setData(RoomGroup.getList())
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Disabling nested scrolling and touch focus keeps the list from scrolling on its own or
        // taking focus from the name field.
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode = false
        findViewById<RoundCornerBorderButton>(R.id.btn_submit).onClick {
            doCreate()
        }

        super.initUI()
    }

    private fun doCreate() {
        // The name is taken from the field at submit time, so edits made after a prefill are what
        // get sent.
        val roomName = findViewById<EditText>(R.id.ed_name).text.toString().trim()
        // A trimmed name that fails length(2, 20) stops here before any loading dialog or request.
        if (!roomName.length(2, 20)) {
            showTipsWarning("房间名不正确")
            return
        }
        showLoading("请稍候", false, false)
        // Base params carry the token and uid; the header is later built from this same map, so
        // both fields must be added before createHeader is called.
        val t = App.getInstance().createParamsByTokenAndUid()
        t["roomName"] = roomName
        t["groupId"] = selectedGroupId

        // Handles the result of the request; a null model shows an empty notice dialog
        fun onResult(model: BaseModel?) {
            cancelLoading()
            // Only a non-null model with hm_valid set counts as success; it shows the hint, flags
            // ChatRoomListActivity to refresh, and closes this screen.
            if (model != null && model.hm_valid) {
                showTipsSuccess(model.hint)
                ChatRoomListActivity.needRefresh = true
                finish()
                return
            }
            // Any other outcome shows the model's hint in a dialog that cannot be dismissed by
            // back or outside taps, only by its center button.
            BaseDialog(this@CreateRoomActivity, R.layout.v_my_base_dialog)
                .builder
                .create()
                .setTitle(title = "")
                .setMessage(Message = model?.hint)
                .setCancelable(false)
                .setCanceledOnTouchOutside(flag = false)
                .setOnCenterClickListener(content = "知道了")
                .show()
        }

        val url = HttpUrl.chatroom_createRoom
        val header = App.getInstance().createHeader(t)
        val method = HMRequest.method
        // With activity null, every isFinishing or isDestroyed guard below is skipped and onResult
        // is always reached.
        val activity: Activity? = null
        val needToastMSG = HMRequest.baseNeedToastMSG
        val needCallBack = true
        val cache = false
        // GET uses query params; any other method posts, passing whether the method is POST_JSON.
        val builder: OkHttpRequestBuilder<*> = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        // Every value is sent as its toString form, so groupId 3 becomes "3".
        for (key in t.keys) {
            builder.addParams(key, t[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // Drops the last character: with header {a=1} the log text "\nheader:a=1&" becomes
        // "\nheader:a=1", but with no headers it removes the colon instead.
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        // fullURL is used in the log lines and as the cache key.
        val fullURL = HMRequest.getFullURL(url, t)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        call.execute(object : Callback<HMModel>() {
            // Reads the body once, logs it, and parses it as BaseModel; any read or parse
            // exception returns null.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val string = response.body()?.string()
                    Logger.t("HMRequest").w(string.toString())
                    Logger.t("HMRequest").json(string.toString())
                    return Gson().fromJson(string, BaseModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            // First tries to read the exception message as a BaseModel JSON body; if that yields a
            // model, it goes through onResponse like a normal reply.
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
                // If the message was not a model, the error is logged with method, URL and
                // headers.
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")
                try {
                    // The parsed error text is only shown, and loading only cancelled, when a live
                    // activity is present.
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
                // needCallBack is true, so failures reach onResult(null), which cancels loading
                // and shows the dialog with no message.
                if (needCallBack) {
                    if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
                        return
                    }
                    onResult(null)
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // When checkResult rejects the response, it is still passed to onResult so the
                    // server hint appears in the dialog.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
                                return
                            }
                            onResult(response as BaseModel)
                        }
                        return
                    }
                    // cache is false, so Cacher.set under fullURL is not reached.
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
                        return
                    }
                    onResult(response as BaseModel)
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

    private class PrivateAdapter(
        var activity: CreateRoomActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        View.OnClickListener {

        /**
         * Never null: it starts empty and setData replaces a null argument with an empty list.
         */
        private var list: List<String>
        fun setData(list: List<String>?) {
            if (list == null) {
                this.list = ArrayList()
            } else {
                this.list = list
            }
            // Rebinds every row so the highlight follows the new data.
            notifyDataSetChanged()
        }

        init {
            this.list = ArrayList()
        }

        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): RecyclerView.ViewHolder {
            val inflate = LayoutInflater.from(activity).inflate(R.layout.item_roomname, parent, false)
            return ItemViewHolder(inflate)
        }

        /**
         * Rows whose holder is not an ItemViewHolder are left unbound.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ItemViewHolder) {
                val item = list[position]
                holder.apply {
                    tv_content.text = item
                    (tv_content.parent as View).tag = position
                    (tv_content.parent as View).setOnClickListener(this@PrivateAdapter)
                    // The row whose position equals selectedGroupId gets the selected colors and
                    // every other row the plain colors, so exactly one label shows as selected
                    // when the index is in range.
                    if (position == activity.selectedGroupId) {
                        tv_content.setmBackgroundColor(Color.parseColor("#71BEFF"))
                        tv_content.setmBackgroundColorPressed(Color.parseColor("#71BEFF"))
                        tv_content.setmBorderColor(Color.parseColor("#71BEFF"))
                        tv_content.setmTextColor(Color.parseColor("#ffffff"))
                        tv_content.setmTextColorPressed(Color.parseColor("#ffffff"))
                    } else {
                        tv_content.setmBackgroundColor(Color.parseColor("#FFFFFF"))
                        tv_content.setmBackgroundColorPressed(Color.parseColor("#FFFFFF"))
                        tv_content.setmBorderColor(Color.parseColor("#999999"))
                        tv_content.setmTextColor(Color.parseColor("#333333"))
                        tv_content.setmTextColorPressed(Color.parseColor("#333333"))
                    }
                    // The color setters only store values; updateUI applies them to the view.
                    tv_content.updateUI()
                }
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * Tapping the third label sets selectedGroupId to 2, and the full refresh moves the
         * highlight off the old row.
         */
        override fun onClick(view: View) {
            val position: Int
            try {
                // A tag that is missing or not an Int makes the cast throw, and the tap is
                // ignored.
                position = view.tag as Int
            } catch (e: Exception) {
                return
            }
            // Labels with empty text cannot be selected.
            if (TextUtil.isEmpty(list[position])) {
                return
            }
            activity.selectedGroupId = position
            notifyDataSetChanged()
        }

        class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * The label view is looked up with an R class from a different package than the rest
             * of this file.
             */
            var tv_content: RoundCornerBorderTextView = view.findViewById(com.hm.agora.video.R.id.tv_content)
        }
    }

}
