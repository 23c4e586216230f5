/*
 * Shows one user's album as a two-column grid and handles taps on its photos. newInstance stores
 * the user id and a mode in the arguments, and checkParams copies them into fields. onResume calls
 * loadData until a load succeeds. loadData builds the HTTP call by hand, registers it with the
 * host BaseActivity and sends the parsed PhotoListModel to loadCompleted. getItemView resolves
 * each photo's address through OSSConfig.headUrl and loads it with Glide. onItemClick either opens
 * the previewer through showPhoto, asks the user to pay through PrivatePhotoDialog and
 * doPrivateAlbumCharging, or in mode 1 offers to set the photo as the head image.
 */
package com.ralnevan.chujian.ui.activity.friend.detail

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.base.BaseListFragment
import com.hm.library.expansion.then
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.ui.resource.view.ActionSheetDialog
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.previewlibrary.GPreviewBuilder
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.PhotoData
import com.ralnevan.chujian.http.PhotoListModel
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.ui.activity.mine.personal.PersonalDeatilActivity
import com.ralnevan.chujian.ui.bean.PhotoViewInfo
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.ui.view.dialog.PrivatePhotoDialog

import java.util.ArrayList
import java.util.Date

import okhttp3.Call
import okhttp3.Response

class FriendPhotoListFragment : BaseListFragment<PhotoData>() {
    /**
     * Set to true only by a delivered response and back to false by a failed request. While it is
     * false, onResume fetches again; once it is true, onResume only redraws the rows.
     */
    var hasLoadData: Boolean = false
    /**
     * Read from the arguments in checkParams. A missing key gives 0.
     */
    var userId = 0
    /**
     * Mode from the arguments. Mode 0 browses the album with priced private photos. Mode 1 lists
     * only photos with photoType 1 and status 1 and offers the action sheet. Any other value loads
     * the full list and ignores taps.
     */
    var type = 0
    lateinit var userInfo: UserInfo

    companion object {
        /**
         * type defaults to 0, so callers passing only userId get the browsing mode.
         */
        fun newInstance(userId: Int, type: Int = 0): FriendPhotoListFragment {
            val fragment = FriendPhotoListFragment()
            val args = Bundle()
            args.putInt(ArgumentUtil.ID, userId)
            args.putInt(ArgumentUtil.TYPE, type)
            fragment.arguments = args
            return fragment
        }
    }

    override fun setUIParams() {
        // Auto-load is off because onResume starts loadData itself. Refresh and load-more are off
        // because one request returns the whole album.
        setAutoLoad(false)
        setItemResID(R.layout.item_person_photo)
        setCanRefesh(false)
        setCanLoadmore(false)
        setColumn(2)
        setList_emptyViewResId(R.layout.layout_empty)
        setList_backgroundColor(Color.parseColor("#f5f5f5"))
    }

    override fun checkParams(): Boolean {
        // Bundle.getInt returns 0 for a missing key, so both fields are always assigned and
        // checkParams never rejects.
        arguments?.let { bundle -> bundle.getInt(ArgumentUtil.ID)?.let { userId = it } }
        arguments?.let { bundle -> bundle.getInt(ArgumentUtil.TYPE, 0)?.let { type = it } }
        return true
    }

    override fun onResume() {
        super.onResume()
        if (!hasLoadData)
            loadData()
        else
            try {
                // Exceptions from the redraw are swallowed so that onResume cannot crash.
                notifyDataSetChanged()
            } catch (e: Exception) {

            }
    }

    override fun initAdapter() {
        super.initAdapter()
        // Padding is posted so that it runs once the RecyclerView is attached, after
        // super.initAdapter has created it.
        recyclerView?.post {
            recyclerView?.setPadding(resources.getDimension(R.dimen.dp_15).toInt(), resources.getDimension(R.dimen.dp_12).toInt(), resources.getDimension(R.dimen.dp_15).toInt(), resources.getDimension(R.dimen.dp_12).toInt())
        }
        // Without this registration onItemClick below never fires.
        adapter?.setOnItemClickListener(this)
    }

    override fun loadData() {
        //所有照片
        val params = App.instance.createParamsByTokenAndUid()
        params["userId"] = userId
        val url = HttpUrl.user_getUserAlbum
        val header = App.instance.createHeader(params)
        val activity: Activity? = this.activity
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        // needCallBack is fixed to true, so a failed call still reaches loadCompleted. cache is
        // false, so Cacher.set below never runs for this request.
        val needCallBack = true
        val cache = false
        // Method.GET uses a query builder. Every other method posts, and the flag tells the
        // builder whether the body is JSON (POST_JSON) or a form.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        // Every value is sent as its toString, so userId 42 goes out as "42".
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        // With headers a=1 and b=2 this builds "\nheader:a=1&b=2&", and the substring trims it to
        // "\nheader:a=1&b=2". With no headers, the substring removes the colon instead.
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // drop the trailing separator
        headerLog = headerLog.substring(0, headerLog.length - 1)
        // User-Agent is added after the log loop, so it never appears in headerLog.
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        // fullURL is used only for log lines and as the cache key.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // The activity keeps a list of its calls. Entries already marked as responded are pruned
        // back to front, so removeAt never shifts an index that has not been visited yet.
        if (activity != null && activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    // forget calls that already got a response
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
        // Every reply, good or bad, is routed through deliver.
        call.execute(object : Callback<HMModel>() {
            @Throws(Exception::class)
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    // The body can be read only once. A parse exception is logged and gives a null
                    // model.
                    val string = response.body()?.string()
                    Logger.t("HMRequest").w(string.toString())
                    Logger.t("HMRequest").json(string.toString())
                    return Gson().fromJson(string, PhotoListModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                // Marks this call as answered so that the next request's pruning drops it from the
                // activity list.
                call.setHasResponse(true)
                try {
                    // The error text is tried as JSON first. If it parses into a model, it is
                    // treated as a normal response and the failure handling below is skipped. Text
                    // that is not JSON throws and is logged.
                    val model: HMModel? = Gson().fromJson(e.message, PhotoListModel::class.java)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                // Only real failures get here: log them, toast the parsed message if enabled, and
                // hide the host activity's loading view.
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")
                try {
                    val message = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage(activity, message)
                        }
                        if (activity is BaseActivity) {
                            activity.cancelLoading()
                        }
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                // Because needCallBack is true, this runs whenever the activity is absent or
                // alive. Clearing hasLoadData makes the next onResume retry.
                if (needCallBack && (activity == null || (!activity.isFinishing && !activity.isDestroyed))) {
                    hasLoadData = false
                    showTipsWarning("请求失败")
                    // Mode 1 gets an empty list and the other modes get null; both go to
                    // loadCompleted.
                    if (type == 1) {
                        val list = ArrayList<PhotoData>()
                        loadCompleted(list);
                    } else loadCompleted(null)
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // A result rejected by checkResult is still delivered, because needCallBack is
                    // true here.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            deliver(response)
                        }
                        return
                    }
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    deliver(response)
                } catch (e: Exception) {
                    if (HMApp.debugMode)
                        e.printStackTrace()
                    if (!TextUtils.isEmpty(e.message))
                        Logger.e("" + e.message)
                }
            }

            private fun deliver(response: HMModel) {
                if (activity != null && (activity.isFinishing || activity.isDestroyed)) return
                // The cast holds because parseNetworkResponse and onError both parse into
                // PhotoListModel.
                val model = response as PhotoListModel
                hasLoadData = true
                //没有更多时重置为空集合
                if (model.code == AppCode.NO_MORE) {
                    model.data = ArrayList()
                }
                // Keeps only photos with photoType 1 and status 1. For example, from [type 1
                // status 1, type 2 status 1, type 1 status 0] only the first stays.
                if (type == 1) {
                    val list = ArrayList<PhotoData>()
                    model.data?.forEach {
                        if (it.photoType == 1 && it.status == 1) {
                            list.add(it)
                        }
                    }
                    loadCompleted(list)
                    return
                }
                loadCompleted(model.data)
            }
        }, 0)
    }

    override fun getItemView(holder: BaseViewHolder, position: Int, item: PhotoData) {
        // The lock icon im_suo is hidden for photoType 1 and shown for every other photo.
        holder.setGone(R.id.im_suo, item.photoType == 1)
        val image = holder.getView<ImageView>(R.id.iv_photo)
        // The item is stored on the view because headUrl delivers its path through a callback. The
        // identity check below skips the Glide load when the holder has been rebound to another
        // item in the meantime.
        image.setTag(R.id.tag_view_bind_child, item)
        OSSConfig.headUrl(item.userId, item.photoUrl) { filePath ->
            if (image.getTag(R.id.tag_view_bind_child) === item) try {
                val g = Glide.with(this).load(filePath)
                // photoType 2 gets the blurred, rounded style; all others get plain rounded
                // corners.
                if (item.photoType == 2) g.apply(UIHelper.photo_blur25_roundCorners) else g.apply(UIHelper.roundCorners_5)
                g.placeholder(R.mipmap.img_default)
                g.error(R.mipmap.img_default)
                g.into(image)
            } catch (e: Exception) {
            }
        }
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // A stale position or a wrong element type ends the click silently.
        val itemData = try {
            adapter.data[position] as PhotoData
        } catch (e: Exception) {
            return
        }
        if (type == 0) {
            // photoType 1 photos, and photos whose charging is already 1, open directly without
            // the cost dialog.
            if (itemData.photoType == 1 || itemData.charging == 1) {
                showPhoto(view, itemData)
                return
            }
            // The shown cost falls back to photoPrice whenever isVip.then(0) yields null.
            // context!! throws if the fragment is detached.
            PrivatePhotoDialog(context!!).builder
                    .setCost(App.instance.isVip.then(0) ?: itemData.photoPrice)
                    .setCallback {
                        // VIP users view the photo for free; everyone else goes through the
                        // charging request.
                        if (App.instance.isVip) {
                            showPhoto(view, itemData)
                        } else {
                            doPrivateAlbumCharging(view, itemData)
                        }
                    }.show()
        }
        if (type == 1) {
            // Choosing the first item stores photoUrl in the static PersonalDeatilActivity.headUrl
            // and finishes the host activity. The second item opens the previewer.
            ActionSheetDialog(context!!).builder()
                    .addSheetItem("设为头像", Color.BLUE) {
                        PersonalDeatilActivity.headUrl = itemData.photoUrl
                        activity?.finish()
                    }
                    .addSheetItem("查看大图", Color.BLUE) {
                        showPhoto(view, itemData)
                    }
                    .show()
        }
    }

    /**
     * Builds, logs and registers the call the same way loadData does, but sends the photo's owner
     * and id and parses a plain BaseModel. On success it unlocks the photo and opens it.
     */
    private fun doPrivateAlbumCharging(view: View, photo: PhotoData) {
        val params = App.instance.createParamsByTokenAndUid()
        params["userId"] = photo.userId
        params["id"] = photo.id
        val url = HttpUrl.user_privateAlbumCharging
        val header = App.instance.createHeader(params)
        val activity: Activity? = this.activity
        val method = HMRequest.method
        // Taken from HMRequest, unlike loadData's fixed true. When it is false, a result rejected
        // by checkResult is not passed to deliver.
        val needCallBack = HMRequest.baseNeedCallBack
        val needToastMSG = HMRequest.baseNeedToastMSG
        val cache = false
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // drop the trailing separator
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        if (activity != null && activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    // forget calls that already got a response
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
            @Throws(Exception::class)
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

            // Unlike loadData, a failure here only logs, toasts and cancels loading. The grid and
            // the photo stay as they were.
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
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")
                try {
                    val message = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage(activity, message)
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
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            deliver(response)
                        }
                        return
                    }
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    deliver(response)
                } catch (e: Exception) {
                    if (HMApp.debugMode)
                        e.printStackTrace()
                    if (!TextUtils.isEmpty(e.message))
                        Logger.e("" + e.message)
                }
            }

            private fun deliver(response: HMModel) {
                if (activity != null && (activity.isFinishing || activity.isDestroyed)) return
                val model = response as BaseModel
                // A response that is not hm_valid stops here, so the photo stays locked and no
                // preview opens.
                if (!model.hm_valid) return
                showTipsSuccess(model.hint)
                // The item in the adapter is changed in place, so a later tap passes the charging
                // check in onItemClick and opens the photo without the dialog.
                photo.charging = 1
                showPhoto(view, photo)
            }
        }, 0)
    }


    /**
     * Resolves the photo address, then opens a one-image previewer that expands from the tapped
     * view. An empty address opens nothing.
     */
    private fun showPhoto(view: View, photo: PhotoData) {
        OSSConfig.headUrl(photo.userId, photo.photoUrl) { address ->
            if (!TextUtils.isEmpty(address)) {
                val photoViewInfo = PhotoViewInfo(address)
                val rect = Rect()
                // The tapped view's visible on-screen rectangle becomes the start bounds of the
                // previewer's zoom animation.
                view.getGlobalVisibleRect(rect)
                photoViewInfo.setBounds(rect)
                GPreviewBuilder.from(this)
                        .setSingleData(photoViewInfo)
                        .setSingleFling(true)
                        .setIsScale(true)
                        .setCurrentIndex(0)
                        .setType(GPreviewBuilder.IndicatorType.Dot)
                        .start()
            }
        }
    }
}
