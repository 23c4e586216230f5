/*
 * Shows and edits the signed-in user's profile screen: basic fields, hobby tags, avatar and a
 * public and private photo album. Each edit goes through the private go helper, which posts to the
 * server and reloads through loadData or loadPhoto on success. Picked images are collected into
 * selectionData, turned into paths in compressList, and uploaded one at a time to OSS, with
 * photos.size as the cursor. Their names are then sent to the server as avatar or album entries.
 * Profile data and extend config live in the companion object, so they are shared across
 * instances, while the album lives in photoList on each instance.
 */
package com.ralnevan.chujian.ui.activity.mine.personal

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.hm.aliyun.oss.OSSController
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.then
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.ui.resource.round.RoundCornerBorderTextView
import com.hm.library.ui.resource.view.ActionSheetDialog
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.controller.UserController
import com.ralnevan.chujian.expansion.showHead
import com.ralnevan.chujian.expansion.showHeadByOss
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.PhotoData
import com.ralnevan.chujian.http.UserExtendConfig
import com.ralnevan.chujian.http.UserExtendConfigData
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.ui.activity.mine.MyAlbumActivity
import com.ralnevan.chujian.ui.activity.mine.PriceSettingsActivity
import com.ralnevan.chujian.ui.helper.GlideEngine
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.ui.view.dialog.CityDialog
import com.ralnevan.chujian.ui.view.dialog.DateTimeDialog
import com.ralnevan.chujian.ui.view.dialog.NumberInputDialog
import com.ralnevan.chujian.ui.view.dialog.TextInputDialog

import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_my_personal_info.*
import kotlinx.android.synthetic.main.item_my_photo.view.*
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.startActivity

/**
 * 个人详情
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER")
class PersonalDeatilActivity : BaseActivity(){

    /**
     * Static state shared by every instance of this screen; it stays in memory after the activity
     * is gone.
     */
    companion object{
        /**
         * Last loaded profile; refreshUI dereferences it with !!, so it must be set before
         * refreshUI runs.
         */
        var myInfo: UserInfo? = null
        /**
         * Option lists for the character, figure, occupation and intention pickers; loadData
         * fetches them only when one of the four is null.
         */
        var extendConfig: UserExtendConfigData? = null

        /**
         * 临时参数，用于离开设置界面，返回时更新界面
         * onResume方法中拿取
         */
        var headUrl: String? = null
    }

    /**
     * Becomes true after the first user-info response, even when that response had no data, so
     * later onResume calls reload and the blocking progress is shown only once.
     */
    var hasLoadData = false
    var photoList = ArrayList<PhotoData>()
    /**
     * Replaces the contents in place, so code holding this same list instance sees the new items.
     */
    fun setPhotoList(list: List<PhotoData>) { photoList.clear(); photoList.addAll(list) }

    /**
     * Cleared at the start of every pick, so an upload only covers the current selection.
     */
    val selectionData = ArrayList<LocalMedia>()  //选中的图片数据
    /**
     * Local file paths built from selectionData, in selection order.
     */
    var compressList = ArrayList<String>()   //需要压缩的图片路径列表
    /**
     * OSS names of finished uploads; its size is also the index of the next path in compressList
     * to upload.
     */
    val photos = ArrayList<String>()  //压缩图片上传的oss上返回的url数据列表

    /**
     * Runs before the layout is inflated; it sets which layout the base class uses.
     */
    override fun setUIParams(){
        setFitSystemWindows(false)
        layoutResID = R.layout.activity_my_personal_info
    }

    /**
     * The first load is not started here. Once hasLoadData is set, returning to the screen
     * refreshes it. A pending headUrl is applied once and then cleared.
     */
    override fun onResume() {
        super.onResume()
        if (hasLoadData) loadData()
        if (!TextUtils.isEmpty(headUrl)) {
            updateHead(headUrl)
            headUrl = null
        }
    }

    /**
     * Every id listed here is routed to onClick; a view missing from this list never gets there.
     */
    override fun initUI() {
        bindClicker(
            R.id.layout_price_video,
            R.id.iv_back,
            R.id.layout_character,
            R.id.layout_figure,
            R.id.layout_occupation,
            R.id.layout_intention,
            R.id.layout_hubby,
            R.id.iv_head,
            R.id.layout_nickName,
            R.id.layout_city,
            R.id.layout_height,
            R.id.iv_photo_add_public,
            R.id.iv_photo_add_private,
            R.id.layout_birthday,
            R.id.layout_signature)
        super.initUI()
    }

    /**
     * Order matters: go copies params into the request builder as soon as it is called, so userId,
     * added afterwards, goes only into the user-info request and not into the config request.
     */
    override fun loadData() {
        if (!hasLoadData) showLoadProgerss(false)
        val param = App.instance.createParamsByTokenAndUid()
        //配置信息
        if (extendConfig?.character == null || extendConfig?.figure == null
            || extendConfig?.occupation == null || extendConfig?.intention == null) {   //配置信息缺失时拉取
            go<UserExtendConfigData>(HttpUrl.user_getExtendConfig, param, true) { data ->
                if (data != null) extendConfig = data
            }
        }

        param["userId"] = App.instance.uid
        // Only a non-null profile replaces myInfo and triggers refreshUI; a failed call still
        // clears the loading state.
        go<UserInfo>(HttpUrl.user_getUserInfo, param, true) { data ->
            hasLoadData = true
            cancelLoading()
            if (data != null) {
                myInfo = data
                refreshUI()
            }
        }
        // Photos are fetched only when the list is empty, so a plain profile reload keeps the
        // current album; callers clear photoList to force a refetch.
        if (photoList.isEmpty()) loadPhoto()   //照片
    }

    //加载照片
    internal fun loadPhoto() {
        // Every successful response replaces the album fully and redraws both rows.
        val param = App.instance.createParamsByTokenAndUid()
        param["userId"] = App.instance.uid
        //我的相册
        go<ArrayList<PhotoData>>(HttpUrl.user_getUserAlbum, param, true) { list ->
            if (list != null) {
                photoList.clear()
                photoList.addAll(list)
                refreshPhoto()
            }
        }
    }

    /**
     * 按HMRequest的方式发送请求：参数和请求头写入builder，页面存活时把请求记录到hmRequstCallList，
     * 返回结果中的data解析后交给[completion]（请求失败且[needCallBack]为true时传null）
     */
    private inline fun <reified T> go(url: String, params: HashMap<String, Any>,
                                       needCallBack: Boolean = HMRequest.baseNeedCallBack,
                                       crossinline completion: (T?) -> Unit) {
        // T is reified, so the TypeToken below captures the real target type, for example
        // ArrayList<PhotoData>, instead of an erased type.
        val header = App.instance.createHeader(params)
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        // GET uses query params; any other method posts, as JSON only for POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        // Every value is sent as its toString(), so numbers become text such as "170".
        for (key in params.keys) builder.addParams(key, params[key].toString())
        //日志中只记录请求头的名称，不记录其中的值
        var headerLog = "\nheader:"
        // Builds the header log from names only, for example keys a and b give "\nheader:a&b" once
        // the trailing character is cut below.
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = "$headerLog$key&"
        }
        // Cuts the last character, which is the trailing '&', or the ':' when there are no
        // headers.
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        //日志中的地址不带参数（参数中含有token）
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$url$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // The call is recorded only while the screen is alive. Entries that already have a
        // response are pruned first, walking backwards so removals don't shift indices not yet
        // checked.
        if (!isFinishing && !isDestroyed) {
            try {
                //移除已经响应的请求
                val callList = hmRequstCallList
                for (index in callList.size - 1 downTo 0) {
                    if (callList[index].hasResponsed()) callList.removeAt(index)
                }
                hmRequstCallList.add(call)
            } catch (e: Exception) { }
        }
        call.execute(object : Callback<String>() {
            override fun parseNetworkResponse(response: Response, id: Int): String {
                return response.body()!!.string()
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                // Callbacks that arrive after the screen finishes are dropped, so completion never
                // touches views that are gone.
                if (isFinishing || isDestroyed) return
                if (needToastMSG) showTipsWarning(e.message ?: "")
                // Failures reach completion as null only when needCallBack is true; otherwise the
                // caller's block never runs.
                if (needCallBack) completion(null)
            }

            // Only the "data" field is parsed. A null or unparsable data shows "msg" or the
            // exception text, if toasts are on.
            override fun onResponse(response: String, id: Int) {
                if (isFinishing || isDestroyed) return
                var data: T? = null
                try {
                    val json = JsonParser().parse(response).asJsonObject
                    data = Gson().fromJson<T>(json.get("data"), object : TypeToken<T>() {}.type)
                    if (data == null && needToastMSG) showTipsWarning(json.get("msg")?.asString ?: "")
                } catch (e: Exception) {
                    if (needToastMSG) showTipsWarning(e.message ?: "")
                }
                // Success always calls completion; null does so only when needCallBack is true.
                if (data != null || needCallBack) completion(data)
            }
        }, 0)
    }

    //刷新相册图片列表
    internal fun refreshPhoto() {
        // Both rows are emptied first, so each call rebuilds them from photoList with no
        // duplicates.
        findViewById<LinearLayout>(R.id.layout_photo_public).removeAllViews()
        findViewById<LinearLayout>(R.id.layout_photo_private).removeAllViews()
        for (item in photoList) {
            val itemView = layoutInflater.inflate(R.layout.item_my_photo, null)
            itemView.tag = item.id
            // Status 0 shows the shade. The lock shows only for a non-zero status on photoType 2.
            itemView.tv_shade.visibility = (item.status == 0).then(View.VISIBLE) ?: View.GONE
            itemView.iv_lock.visibility = (item.status != 0 && item.photoType == 2).then(View.VISIBLE) ?: View.GONE
            OSSConfig.headUrl(item.userId, item.photoUrl, UIHelper.value_dp_40) { url ->
                Glide.with(this).load(url).into(itemView.iv_photo)
            }
            // Tapping any photo offers deletion through doDeleteImage with that photo's type, id
            // and url.
            itemView.setOnClickListener {
                //删除图片
                ActionSheetDialog(this).builder()
                    .addSheetItem("删除", Color.BLACK, ActionSheetDialog.OnSheetItemClickListener {
                        doDeleteImage(item.photoType, item.id, item.photoUrl)
                    })
                    .show()
            }
            // Type 1 goes to the public row; any other type goes to the private row.
            if (item.photoType == 1) {   //公开照片
                findViewById<LinearLayout>(R.id.layout_photo_public).addView(itemView)
            } else { //私密照片
                findViewById<LinearLayout>(R.id.layout_photo_private).addView(itemView)
            }
        }
    }

    /**
     * Also copies nickname, sex and head url into the cached login data, so other screens reading
     * it match this profile.
     */
    override fun refreshUI() {
        val userInfo = myInfo!!
        //更新缓存用户信息
        App.instance.userLoginData?.userInfo?.nickName = userInfo.nickname
        App.instance.userLoginData?.userInfo?.sex = userInfo.sex
        App.instance.userLoginData?.userInfo?.headUrl = userInfo.headUrl

        //头像
        iv_head.showHead(null, UIHelper.defaultHead(userInfo.sex))
        iv_head.showHeadByOss(userInfo.userId, UIHelper.defaultHead(userInfo.sex), userInfo.headUrl, UIHelper.value_dp_360)
        // flags 2 shows the review label; any other value hides it.
        if (userInfo.flags == 2) {  //审核中
            tv_head_status.text = "审核中..."
            tv_head_status.visibility = View.VISIBLE
        } else {
            tv_head_status.visibility = View.GONE
        }
        tv_nickname.text = userInfo.nickname
        tv_signature.text = userInfo.signature
        tv_video_price.text = userInfo.videoPrice.toString()
        tv_photo_price.text = userInfo.photoPrice.toString()
        tv_city.text = userInfo.city
        //生日
        try {
            // Drops the first five characters, so "1990-05-20" shows "05-20". A shorter string
            // throws and falls back to the full value.
            tv_birthday.text = userInfo.birthday?.substring(5)
        } catch (e: Exception) {
            tv_birthday.text = userInfo.birthday
        }
        tv_sex.text = (userInfo.sex == 1).then("男") ?: "女"
        tv_age.text = userInfo.age.toString() + "岁"
        tv_zodiac.text = userInfo.zodiac
        tv_character.text = userInfo.character
        // A height of 0 or less leaves the previous text in place.
        if(userInfo.height > 0) tv_height.text = "${userInfo.height}cm"
        tv_figure.text = userInfo.figure
        tv_occupation.text = userInfo.occupation
        tv_intention.text = userInfo.intention

        // Hobby tag views are fixed children of layout_hobby. With 5 children and 2 hobbies,
        // children 0 and 1 show text and children 2 to 4 are hidden; extra hobbies beyond the
        // child count are not shown.
        val hobbyList = userInfo.hobby ?: ArrayList()
        val layoutHobby = findViewById<LinearLayout>(R.id.layout_hobby)
        for (index in 0 until layoutHobby.childCount) {
            val child = layoutHobby.getChildAt(index)
            if (index > hobbyList.size - 1) {
                child.visibility = View.GONE
            } else {
                val tagView = child as RoundCornerBorderTextView
                tagView.visibility = View.VISIBLE
                tagView.text = hobbyList[index]
                // The same random color is used for the normal and pressed states, so the tag does
                // not change color on press.
                val randomColor = UIHelper.randomColor
                tagView.setmBackgroundColor(randomColor)
                tagView.setmBackgroundColorPressed(randomColor)
                tagView.updateUI()
            }
        }
        super.refreshUI()
    }


    /**
     * Each editing branch ends in doUserInfo or updateHead, and those reload the profile on
     * success.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.layout_price_video -> startActivity<PriceSettingsActivity>()
            //返回
            R.id.iv_back -> finish()
            //头像
            R.id.iv_head -> {
                // The first item opens the album screen with TYPE 1. The other two start a pick
                // that ends in updateHead.
                ActionSheetDialog(this).builder()
                    .addSheetItem("选择头像", Color.BLUE, ActionSheetDialog.OnSheetItemClickListener {
                        startActivity<MyAlbumActivity>(ArgumentUtil.TYPE to 1)
                    })
                    .addSheetItem("拍一张", Color.BLUE, ActionSheetDialog.OnSheetItemClickListener {
                        pickOutHead(3)
                    })
                    .addSheetItem("从手机相册选择", Color.BLUE, ActionSheetDialog.OnSheetItemClickListener {
                        pickOutHead(4)
                    })
                    .show()
            }
            //公开相册添加
            R.id.iv_photo_add_public -> pickOutPhoto(1)
            //私密相册添加
            R.id.iv_photo_add_private -> pickOutPhoto(2)
            //角色
            R.id.layout_character -> showExtConfigDialog("character", extendConfig?.character)
            //身材
            R.id.layout_figure -> showExtConfigDialog("figure", extendConfig?.figure)
            //职业
            R.id.layout_occupation -> showExtConfigDialog("occupation", extendConfig?.occupation)
            //意向
            R.id.layout_intention -> showExtConfigDialog("intention", extendConfig?.intention)
            //爱好
            R.id.layout_hubby -> startActivity<PersonalHobbyActivity>()
            //昵称
            R.id.layout_nickName -> startActivity<PersonalNickNameActivity>()
            //城市
            R.id.layout_city -> {
                // Province and city are sent in one request, so both change together.
                CityDialog(this).builder
                    .setCity(myInfo?.province, myInfo?.city)
                    .setCallback { province, city -> doUserInfo(arrayListOf("province", "city"), arrayListOf(province, city)) }
                    .show()
            }
            //身高
            R.id.layout_height -> {
                // Does nothing until a profile is loaded; the local val shadows the companion
                // field.
                val myInfo = myInfo ?: return
                NumberInputDialog(this).builder
                    .setNumber(myInfo.height)
                    .setCallback { doUserInfo(arrayListOf("height"), arrayListOf(it)) }
                    .show()
            }
            //签名
            R.id.layout_signature -> {
                // Empty input is ignored, so the signature cannot be cleared from here.
                TextInputDialog(this).builder
                    .setContent(myInfo?.signature)
                    .setCallback { if (!TextUtils.isEmpty(it)) doUserInfo(arrayListOf("signature"), arrayListOf(it!!)) }
                    .show()
            }
            //生日
            R.id.layout_birthday -> {
                // Dates are limited to one year: startYear is the current year minus the stored
                // age. With age 30, only dates in the year 30 years back can be chosen.
                val myInfo = myInfo ?: return
                val currentYear: Int = Calendar.getInstance().get(Calendar.YEAR)
                val startYear: Int = currentYear - myInfo.age
                DateTimeDialog(this).builder
                    .showType(booleanArrayOf(false, true, true, false, false, false))
                    .selectedDate(PersonalDeatilActivity.myInfo?.birthday)
                    .startDate("$startYear-01-01")
                    .endDate("$startYear-12-31")
                    .setCallback { date, dateStr, constellation ->
                        doUserInfo(arrayListOf("birthday", "zodiac"), arrayListOf(dateStr, constellation))
                    }
                    .show()
            }
        }
    }

    /**
     *  配置信息点击
     *
     *  @param key 角色，身材，职业，意向等字段的key
     *  @param list 字段数据列表
     */
    private fun showExtConfigDialog(key: String, list: List<UserExtendConfig>?) {
        // Entries with an empty desct are skipped. The chosen text itself, not an id, is saved
        // under key.
        if (list == null || list.isEmpty()) return
        val listDesc = ArrayList<String>()
        for (item in list) {
            if (!TextUtils.isEmpty(item.desct)) listDesc.add(item.desct!!)
        }
        showDialog(key, listDesc)
    }

    /**
     * Builds one sheet item per string; picking one saves it at once.
     */
    private fun showDialog(key: String, list: List<String>?) {
        if (list == null || list.isEmpty()) return
        val dialog = ActionSheetDialog(this).builder()
            for (item in list){
                dialog.addSheetItem(item, Color.BLACK, ActionSheetDialog.OnSheetItemClickListener {
                    doUserInfo(arrayListOf(key), arrayListOf(item))
                })
            }
        dialog.show()
    }

    //调用接口更新用户信息
    internal fun doUserInfo(keys: List<String>, values: List<Any>) {
        val map = App.instance.createParamsByTokenAndUid()
        for ((index, item) in keys.withIndex()) map[item] = values[index]

        // Uses the default needCallBack, so a failed save may never reach this block.
        go<Any>(HttpUrl.user_setUserInfo, map) { data ->
            if (data != null) {
                showTipsSuccess("保存成功")
                // A successful save reloads the profile; the album stays as it is because
                // photoList is not empty.
                loadData()
            }
        }
    }

    /**
     * 选择头像
     * type 3拍照 4从相册获取
     */
    private fun pickOutHead(type: Int){
        (if (type == 3) PictureSelector.create(this).openCamera(PictureMimeType.ofImage())
        else PictureSelector.create(this).openGallery(PictureMimeType.ofImage()))
        .imageEngine(GlideEngine.createGlideEngine())
        .selectionMode(PictureConfig.SINGLE)
        .forResult(object : OnResultCallbackListener<LocalMedia> {
            override fun onResult(result: List<LocalMedia>?) {
                try {
                    // All three lists are reset before the new pick, since the upload cursor
                    // relies on photos and compressList starting empty together.
                    if (!result.isNullOrEmpty()) {
                        selectionData.clear()  //清空上一次选择数据
                        photos.clear()  //清空压缩数据
                        compressList.clear()  //清空需要压缩的数据
                        selectionData.add(result[0]!!)
                        doCompressPhoto(type)  //压缩图片
                    }
                }catch (e: Exception){ }
            }

            override fun onCancel() { }
        })
    }

    /**
     * 相册图片选择
     * type 1公开图片 2私密图片
     */
    private fun pickOutPhoto(type: Int){
        // The cap counts public and private photos together, so 6 existing photos allow at most 3
        // more in one pick.
        if (photoList.size >= 9) {   //9张图片限制
            showTipsWarning("您最多一共可以上传9张图片")
            return
        }
        PictureSelector.create(this).openGallery(PictureMimeType.ofImage())
            .imageEngine(GlideEngine.createGlideEngine())
            .selectionMode(PictureConfig.MULTIPLE)
            .maxSelectNum(9 - photoList.size)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: List<LocalMedia>?) {
                    try {
                        if (result != null && result.isNotEmpty()) {
                            selectionData.clear()  //清空上一次选择数据
                            photos.clear()  //清空压缩数据
                            compressList.clear()  //清空需要压缩的数据
                            // Null entries in the result are skipped.
                            for (item in result) item?.apply { selectionData.add(this) }
                            doCompressPhoto(type)
                        }

                    }catch (e: Exception){ }
                }

                override fun onCancel() { }
            })
    }

    //压缩上传的图片
    private fun doCompressPhoto(type: Int){
        if (selectionData.isEmpty()) return
        App.instance.checkOssToken {
            if (it) {
                //收集选中图片的本地路径后逐张上传
                for (media in selectionData) {
                    compressList.add(if (!TextUtils.isEmpty(media.realPath)) media.realPath else media.path)
                }
                // Code 0 means every path has an entry in photos. Types 3 and 4 set the first one
                // as the head; other types add all of them to the album.
                uploadPhoto { code ->
                    if (code == 0) {
                        if (type == 3 || type == 4) {   //头像
                            if (photos.isNotEmpty()) updateHead(photos[0])
                        } else {
                            doUploadImages(type)
                        }
                    }
                }
            }
        }
    }

    //上传图片到阿里oss云
    internal fun uploadPhoto(callback: ((Int)->Unit)){
        if (selectionData.isEmpty() || photos.size >= compressList.size) {
            cancelLoading()
            callback(0)
            return
        }
        // Shows progress as finished count over total, for example 1/3 before the second upload.
        showLoading("图片上传中\n${photos.size}/${compressList.size}\n", false, false)

        val imagePath = compressList[photos.size]
        val objectName = OSSConfig.nameForAlbum(imagePath)
        val bucketName = UserController.sysConfig.usrOssBucket
        OSSController.upload(imagePath, objectName, bucketName) { isSuccess, name ->
            if (isSuccess == 100 && !TextUtils.isEmpty(name)) {
                // Stores the last path segment of the object name without its extension.
                // deleteOssFile later rebuilds the key from this as uid/album/name.png.
                photos.add(objectName.substringAfterLast('/').substringBeforeLast('.'))
                //递归上传
                uploadPhoto(callback)
            } else if (isSuccess < 0) {
                cancelLoading()
                callback(1)
            }
        }
    }

    /**
     * Sends every uploaded name as one JSON array together with the album type.
     */
    internal fun doUploadImages(type: Int) {
        val map = App.instance.createParamsByTokenAndUid()
        map["type"] = type  //1公开图片 2私密图片
        map["images"] = GsonUtil.toJson(photos)
        go<Any>(HttpUrl.mine_uploadImages, map, true) { data ->
            if (data != null) {
                showTipsSuccess("添加成功")
                // Clearing first makes both this refetch and later loadData calls take the fresh
                // album from the server.
                photoList.clear()
                loadPhoto()
            } else {
                //上传失败，删除oss上的图片
                for (item in photos) {
                    deleteOssFile(item)
                }
            }
        }
    }

    /**
     * 删除图片
     * photoType 1公开图片 2私密图片
     */
    internal fun doDeleteImage(photoType: Int, i: Int, name: String?) {
        val map = App.instance.createParamsByTokenAndUid()
        map["id"] = i //照片id
        go<Any>(HttpUrl.user_albumDelete, map) { data ->
            if (data != null) {
                // Matches on both id and photoType, so an entry with the same id but a different
                // type stays.
                photoList.removeAll { it.id == i && it.photoType == photoType }
                refreshPhoto()
                deleteOssFile(name)
            }
        }
    }


    /**
     * 选择头像上传成功，
     * 把图片地址更新到服务端
     */
    internal fun updateHead(name: String?) {
        if (TextUtils.isEmpty(name)) return
        val map = App.instance.createParamsByTokenAndUid()
        map["headUrl"] = name!!
        //从服务端接口更新用户头像
        go<Any>(HttpUrl.user_setUserInfo, map, true) { data ->
            if (data != null) {
                myInfo?.headUrl = name
                loadData()
            }
        }
    }

    /**
     * 删除oss中的文件
     */
    private fun deleteOssFile(fileName: String?) {
        // The key is built under the current user's album folder with a .png suffix, whatever the
        // file's real type.
        if (TextUtils.isEmpty(fileName)) return
        App.instance.checkOssToken {
            if (it) {
                OSSController.delete("${App.instance.uid}/album/$fileName.png", UserController.sysConfig.usrOssBucket)  //删除oss图片
            }
        }
    }


    /**
     * Clears the static headUrl so a pending value does not carry over to the next time this
     * screen opens.
     */
    override fun finish() {
        super.finish()
        headUrl = null
    }

    /**
     * Clears it again here, since the activity can be destroyed without finish being called.
     */
    override fun onDestroy() {
        super.onDestroy()
        headUrl = null
    }


}
