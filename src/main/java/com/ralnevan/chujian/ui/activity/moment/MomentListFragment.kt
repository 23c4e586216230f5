/*
 * Shows a paged list of moments in a RecyclerView fragment and handles taps on each row's avatar,
 * delete or video-call button, praise counter and reward button. newInstance packs the arguments
 * into a Bundle, and checkParams reads them back. loadData picks an endpoint from type, sends the
 * page through the private request helper and merges the parsed result into dataList. getItemView
 * binds each row and loads the avatar and photos asynchronously, using view tags so that a
 * recycled row is not filled with another item's images. The click actions also go through request
 * and, on code 0, update the bound item and its TextView in place.
 */
package com.ralnevan.chujian.ui.activity.moment

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.SimpleItemAnimator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.base.BaseListFragment
import com.hm.library.expansion.setImageResourceByName
import com.hm.library.expansion.show
import com.hm.library.expansion.then
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.builder.OkHttpRequestBuilder
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.util.ArgumentUtil
import com.lwkandroid.widget.ninegridview.NineGridView
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.MomentData
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import com.ralnevan.chujian.ui.activity.mine.personal.PersonalDeatilActivity
import com.ralnevan.chujian.ui.helper.MessageHelper
import com.ralnevan.chujian.ui.helper.NineGridViewHelper
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.ui.view.dialog.CallDialog
import com.hm.library.ui.resource.view.ActionSheetDialog
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity
import org.json.JSONObject
import org.jsoup.Jsoup
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

open class MomentListFragment : BaseListFragment<MomentData>() {
    companion object {
        fun newInstance(
            type: Int = 0,
            showUserId: Int = 0,
            autoLoad: Boolean = false,
            ignoreScroll: Boolean = false // passed by SquareFragment; this list does not react to scrolling
        ): MomentListFragment {
            val fg = MomentListFragment()
            val b = Bundle()
            // The Bundle keys set here are exactly the ones checkParams reads back; the
            // ignoreScroll argument is not stored.
            b.putInt(ArgumentUtil.TYPE, type)
            b.putInt(ArgumentUtil.ID, showUserId)
            b.putBoolean(ArgumentUtil.OBJ, autoLoad)
            fg.arguments = b
            return fg
        }
    }

    //传入的参数
    open var type: Int = 0
    //分类：1 附近，4 关注，0 最新 , 3 他人的列表
    open var showUserId: Int? = 0 //显示谁的动态

    /**
     * Set to true at the start of every loadData call, so onSelected triggers at most one
     * automatic refresh even if that first request fails.
     */
    var hasLoadData = false//是否已加载了列表数据


    var head_size: Int = 0//头像尺寸
    /**
     * Holds the screen height in pixels and is passed as the target size when moment photos are
     * loaded in getItemView.
     */
    var photo_size: Int = 0//图像尺寸
    /**
     * Both praise icons are loaded once in setUIParams and shared by every row; each stays null if
     * no context is attached at that time.
     */
    var draw_praises: Drawable? = null
    var draw_praises_grey: Drawable? = null


    override fun checkParams(): Boolean {
        arguments?.let {
            // Missing keys fall back to 0, 0 and false, which give the newest list with no user
            // filter.
            type = it.getInt(ArgumentUtil.TYPE, 0)
            showUserId = it.getInt(ArgumentUtil.ID, 0)
            isAutoLoad = it.getBoolean(ArgumentUtil.OBJ, false)    //默认不自动刷新
        }
        return true
    }

    override fun setUIParams() {
        canRefesh = true
        canLoadmore = true
        isAutoLoad = false
        loadMoreEndGone = true
        itemResID = R.layout.item_moment
        list_emptyViewResId = R.layout.layout_empty_moment
        // Pixel size passed to OSSConfig.headUrl so that avatar URLs are requested at this size.
        head_size = resources.getDimension(R.dimen.dp_120).toInt()
        photo_size = HMApp.deviceInfo.screenheight

        draw_praises = context?.let { ContextCompat.getDrawable(it, R.mipmap.img_praises) }
        draw_praises_grey = context?.let { ContextCompat.getDrawable(it, R.mipmap.img_praises_grey) }
    }

    //第一次选择时 刷新一次
    fun onSelected(isSelected: Boolean = true) {
        // Passing false or calling again after a load has started does nothing; only the first
        // selection refreshes.
        if (isSelected && !hasLoadData) {
            loadRefresh()
        }
    }

    override fun initAdapter() {
        super.initAdapter()
        // Only these view ids are routed to onItemChildClick; taps on other views in the row are
        // not delivered there.
        adapter?.addChildClickViewIds(
            R.id.iv_head,
            R.id.tv_nickname,
            R.id.layout_fuction,
            R.id.layout_praises,
            R.id.layout_incomes,
            R.id.layout_incomes_go
        )
        (recyclerView?.itemAnimator as? SimpleItemAnimator)?.let {
            it.supportsChangeAnimations = false//屏蔽RecyclerView刷新闪烁
        }
    }

    override fun loadData() {
        hasLoadData = true

        val p = App.instance.createParamsByTokenAndUid()
        p["page"] = current_page
        // The userId filter is sent only for a positive id; a null or 0 showUserId leaves the
        // request unfiltered.
        if (showUserId != null && showUserId!! > 0) p["userId"] = showUserId!!
        // Any type not listed falls to the own-moments endpoint, so type 2 loads mine_momentList.
        val url = when (type) {
            0 -> HttpUrl.moment_allList
            1 -> HttpUrl.moment_nearbyList
            3 -> HttpUrl.user_getUserMoment
            4 -> HttpUrl.moment_concernList
            else -> HttpUrl.mine_momentList
        }
        // No activity is passed, so these list requests are not registered on an activity's call
        // list.
        request(url, p, null) { code, _, data ->
            if (code == 0) {
                val list: ArrayList<MomentData>? =
                    Gson().fromJson(data, object : TypeToken<ArrayList<MomentData>>() {}.type)
                // Page 1 means a refresh, so earlier rows are dropped before the new page is
                // appended; later pages only append.
                if (current_page == 1) dataList.clear()
                list?.let { dataList.addAll(it) }
                adapter?.notifyDataSetChanged()
            }
        }

    }


    override fun getItemView(holder: BaseViewHolder, position: Int, item: MomentData) {
        //-1.正文
        if (!TextUtils.isEmpty(item.content)) {
            var content: String? = null
            try {
                // Jsoup strips HTML tags and keeps the visible text; if parsing throws, content
                // stays null and the text view is cleared.
                content = Jsoup.parse(item.content).body().text()//(去掉html标签)
            } catch (ex: Exception) {
            }
            holder.setText(R.id.tv_content, content)
        } else {
            holder.setText(R.id.tv_content, null)
        }
        //0.头像
        val iv_head = holder.getView<ImageView>(R.id.iv_head)
        // Shows the sex-based default avatar at once, so a recycled row does not keep the previous
        // user's image while the URL resolves.
        iv_head.show((null), UIHelper.defaultHead(item.sex))
        // The item itself is stored as the tag, and the callback compares it by identity, so a
        // late URL for an item whose view has since been rebound is ignored.
        iv_head.setTag(R.id.iv_head, item)
        OSSConfig.headUrl(item.uid, item.headUrl, head_size, callback = { url ->
            if (iv_head.getTag(R.id.iv_head) === item) {
                iv_head.show(url, UIHelper.defaultHead(item.sex))
            }
        })
        //1.姓名、会员、性别
        holder.setText(R.id.tv_nickname, item.nickname)
            .setGone(R.id.iv_fans_or_authlevel, item.is_fans() == 0)
            .setGone(R.id.iv_isvip, item.is_vip() == 0)
            .setGone(R.id.iv_auth, item.authLevel == 0)

            .setImageResource(
                R.id.iv_man, (item.sex == 1).then(R.mipmap.icon_man_small) ?: R.mipmap.icon_woman_small
            )
        // A non-fan with an authLevel above 0 gets the level image in the same slot instead:
        // authLevel 3 loads the drawable named img_auth_level_3 and makes the view visible again.
        if (item.is_fans() == 0 && item.authLevel > 0) {
            holder.getView<ImageView>(R.id.iv_fans_or_authlevel).setImageResourceByName("img_auth_level_" + item.authLevel)
            holder.setGone(R.id.iv_fans_or_authlevel, false)
        }

        //2.图像
        val mNineGridView = holder.getView<NineGridView>(R.id.mNineGridView)
        // The position tag lets the photo callback detect that this NineGridView has been rebound
        // to another row before the photos arrived.
        mNineGridView.tag = position//防报 listview 光圈和gridview的异步局部刷新
        // A null _photos means photos were never fetched for this item; once fetched, the list is
        // cached on the item and later binds skip the network.
        if (item._photos == null) {
            mNineGridView.removeAllViews()//摘除所有子view,加载图再添加

            OSSConfig.moment_list_photos(
                item.mid,
                OSSConfig.url_moment(item.uid, item.pictureUrl),
                OSSConfig.cache_moment_dir(item.mid, TextUtils.isEmpty(item.pictureUrl).not()),//pictrue状态决定是否需要读缓存
                photo_size,
                callback = { _photos ->
                    if (mNineGridView.tag == position) {
                        // A failed load is stored as an empty list rather than null, so the next
                        // bind takes the else branch and does not retry.
                        item._photos = (_photos == null).then(ArrayList()) ?: _photos  //如果list没有成功接收图片,给个阻塞empty,不要再加载
                        NineGridViewHelper.initPhotoLayout(activity, mNineGridView, item._photos)
                    }
                })
        } else {
            NineGridViewHelper.initPhotoLayout(activity, mNineGridView, item._photos)
        }


        //4.2 视频权限
        holder.setGone(R.id.iv_isvip, item.is_vip() != 1)

        // Rows with item.type 2 hide the function button, which matches the early return for that
        // type in onItemChildClick.
        holder.setGone(R.id.layout_fuction, item.type == 2)
        val user = App.instance.userInfo
        // The function button shows a delete icon on the user's own moments and a video-call icon
        // on others' moments; onItemChildClick branches on the same ownership test.
        holder.setImageResource(
            R.id.iv_fuction,
            (user != null && user.uid == item.uid).then(R.mipmap.icon_del) ?: R.mipmap.icon_video
        )


        //5.时间、赞助
        holder.setText(R.id.tv_time, item.createTime)
        holder.setText(R.id.tv_praises, item.praises.toString())
        val bindView = holder.getView<TextView>(R.id.tv_praises)
        // A moment with 0 praises gets the grey icon; 1 or more gets the coloured one.
        bindView.setCompoundDrawablesWithIntrinsicBounds(
            (item.praises > 0).then(draw_praises) ?: draw_praises_grey, null, null, null
        )
        holder.setText(R.id.tv_incomes, "已赏" + item.incomes + "次")
        // The reward count row is hidden while incomes is 0.
        holder.setGone(R.id.layout_incomes, item.incomes == 0)
        holder.setText(R.id.tv_incomes_go, item.cost.toString() + "蘑菇")

        val userNew = App.instance.userInfo
        // The reward button is hidden only on the logged-in user's own moments; with no user info
        // it stays visible.
        holder.setVisible(R.id.layout_incomes_go, userNew == null || userNew.uid != item.uid)
    }


    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // A position outside dataList, as can happen during a concurrent refresh, ends the click
        // quietly.
        val data: MomentData = try {
            dataList[position]
        } catch (ex: Exception) {
            return
        }
        val uid = data.uid
        val user = App.instance.userInfo
        val isSelfSend = (user != null && uid == user.uid)
        when (view.id) {
            R.id.iv_head, R.id.tv_nickname ->
                if (data.uid == App.instance.uid) {
                    context?.startActivity<PersonalDeatilActivity>()
                } else {
                    context?.startActivity<FriendDetailActivity>(ArgumentUtil.ID to data.uid)
                }
            R.id.layout_fuction -> {
                if (data.type == 2)
                    return
                if (isSelfSend) {//自己发的消息
                    ActionSheetDialog(context)
                        .builder()
                        .setTitle("确认删除这条瞬间动态?")
                        .addSheetItem("确定", Color.RED, object : ActionSheetDialog.OnSheetItemClickListener {
                            override fun onClick(which: Int) {
                                // The moment's row is looked up by its id once the server confirms.
                                doDelete(data.mid)
                            }
                        })
                        .show()
                } else {
                    // The video call starts only after CallDialog.checkBalance runs its callback
                    // for this moment's videoPrice; without a BaseActivity nothing happens.
                    baseActivity?.let { CallDialog.checkBalance(it, data.videoPrice) { doCall(MessageHelper.call_Mode_Video, data) } }
                }
            }
            R.id.layout_incomes -> {
                // Only the author may open the list of rewards received.
                if (!isSelfSend)
                    return
                context?.startActivity<MomentIncomeListActivity>(ArgumentUtil.ID to data.mid)
            }
            R.id.layout_incomes_go -> {
                if (isSelfSend)
                    return
                // tv_incomes is a sibling of the tapped button, so it is found through the parent
                // row view.
                val rootView = view.parent as View
                val bindView = rootView.find<TextView>(R.id.tv_incomes)
                doIncomes(bindView, data)
            }
            R.id.layout_praises -> {
                if (isSelfSend)
                    return
                val bindView = view.find<TextView>(R.id.tv_praises)
                doPraise(bindView, data)
            }
        }
    }

    private fun doPraise(bindView: TextView, moment: MomentData) {
        val momentId = moment.mid
        // likes == 1 marks a moment the user already praised; the request is skipped and a tip is
        // shown instead.
        if (moment.likes == 1) {
            showTipsMessage("您已经赞过了")
            return
        }

        val p = App.instance.createParamsByTokenAndUid()
        p["momentId"] = momentId

        // Success only increments the local count and text; the icon and likes are left unchanged.
        request(HttpUrl.moment_praise, p, null) { code, _, _ ->
            if (code == 0) {
                //本地自加1
                moment.praises++
                bindView.text = moment.praises.toString()
            }
        }
    }

    private fun doIncomes(bindView: TextView, moment: MomentData) {
        val momentId = moment.mid
        val cost = moment.cost
        // A moment with cost 0 cannot be rewarded, so no request is sent.
        if (cost == 0)
            return

        val p = App.instance.createParamsByTokenAndUid()
        p["momentId"] = momentId
        p["cost"] = cost

        request(HttpUrl.moment_reward, p, null) { code, _, _ ->
            if (code == 0) {
                //本地自加1
                moment.incomes++
                bindView.text = "已赏" + moment.incomes + "次"
            }
        }
    }


    /**
     * 单条,按动态id局部刷新
     */
    private fun doDelete(momentId: Int) {
        val p = App.instance.createParamsByTokenAndUid()
        p["momentId"] = momentId

        // Matching by mid after the response, rather than by the clicked position, still removes
        // the right row if the list changed while the request was in flight; a moment already gone
        // gives index -1 and nothing is removed.
        request(HttpUrl.moment_delete, p, null) { code, _, _ ->
            if (code == 0) {
                showTipsMessage("已删除成功")
                val index = adapter?.data?.indexOfFirst { it.mid == momentId } ?: -1
                if (index >= 0) adapter?.removeAt(index)
            }
        }
    }


    private fun doCall(MOD: Int, data: MomentData) {
        // The session id is a 14-digit local timestamp, a dash and the caller's uid; it is sent to
        // the server and reused as the message's callid.
        val ssid = SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + "-" + App.instance.uid

        val p = App.instance.createParamsByTokenAndUid()
        p["to"] = data.uid
        p["ssid"] = ssid
        p["type"] = MOD
        // Passing the activity here registers the call on the activity's call list inside request;
        // the invitation message is sent only after the server returns code 0.
        request(HttpUrl.call_callout, p, activity) { code, _, _ ->
            if (code == 0) {
                MessageHelper.send1v1MediaMessage(
                    baseActivity,
                    data.uid,
                    ssid,
                    MessageHelper.call_Mode_Title,
                    (MOD == MessageHelper.call_Mode_Voice).then("语音邀请") ?: ("视频邀请"),
                    data.headUrl,
                    data.nickname,
                    callid = ssid,
                    callMode = MOD,
                    videoPrice = data.videoPrice
                )
            }
        }
    }

    //按HMRequest的全局配置构建并发送请求
    private fun request(
        url: String,
        params: HashMap<String, Any>,
        activity: Activity?,
        completion: (code: Int, msg: String?, data: String?) -> Unit
    ) {
        // The header is built from the same params map, so any params added before this call are
        // included in it.
        val header = App.instance.createHeader(params)
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        // GET sends the params as a query; every other method posts, encoding the body as JSON
        // only for POST_JSON.
        val builder: OkHttpRequestBuilder<*> = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            // Each value is sent as its toString() form, so an Int page 2 becomes "2".
            builder.addParams(key, params[key].toString())
        }
        //日志中只记录header的名称,不记录其值
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "&"
        }
        // Drops the trailing "&", so keys a and b log as "header:a&b"; with no headers it drops
        // the colon instead.
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        //日志中不带请求参数(含token)
        Logger.t("HMRequest").w(Date().toString() + "\n" + method + "\nurl:" + url + headerLog)
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // Registration needs a BaseActivity that is still alive, because hmRequstCallList lives on
        // that activity; any exception there is ignored and the request still runs.
        if (activity != null && activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    //清掉已响应的请求,再登记本次请求
                    val callList = activity.hmRequstCallList
                    var index = callList.size
                    // Walking from the end lets removeAt run without shifting the indexes still to
                    // be visited.
                    while (--index >= 0) {
                        if (callList[index].hasResponsed()) {
                            callList.removeAt(index)
                        }
                    }
                    activity.hmRequstCallList.add(call)
                } catch (e: Exception) {
                }
            }
        }
        call.execute(object : Callback<String>() {
            override fun parseNetworkResponse(response: Response, id: Int): String? {
                // The body is read as a string once here; a missing body yields null, which
                // onResponse handles.
                return response.body()?.string()
            }

            // On a network error the completion lambda is never called, so callers' code-0
            // branches simply do not run.
            override fun onError(call: Call, e: Exception, id: Int) {
                Logger.t("HMRequest").e(e, method.toString() + "\nurl:" + url)
                if (needToastMSG) showTipsMessage(e.message ?: "")
            }

            override fun onResponse(response: String?, id: Int) {
                // A null body is read as "{}", so optInt gives code -1 and every caller treats it
                // as a failure (success is code 0). A missing "data" arrives as an empty string.
                val json = try {
                    // A response that is not a JSON object falls into the catch and becomes an
                    // empty object, so callers see code -1.
                    JSONObject(response ?: "{}")
                } catch (e: Exception) {
                    Logger.t("HMRequest").e(e, method.toString() + "\nurl:" + url)
                    JSONObject()
                }
                // optString turns a JSON array in "data" into its text form, which loadData then
                // parses with Gson.
                completion(json.optInt("code", -1), json.optString("msg"), json.optString("data"))
            }
        }, 0)
    }
}
