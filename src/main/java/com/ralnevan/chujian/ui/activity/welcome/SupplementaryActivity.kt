/*
 * Collects a profile photo, age and sex after login and submits them to the server. initUI fills
 * the fields from App.instance.userInfo, and taps reach onClick, which picks a photo, sets sex or
 * starts checkUpdate. checkUpdate validates the input and calls doUpdate. For a local image,
 * doUpdate runs twice: the first pass compresses and uploads the file, sets head_md5 and calls
 * itself again; the second pass posts the profile request. On a valid reply, the in-memory user
 * info is updated and updateSuccess logs in again and opens MainActivity.
 */
package com.ralnevan.chujian.ui.activity.welcome

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import com.google.gson.Gson
import com.hm.aliyun.oss.OSSController
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.show
import com.hm.library.expansion.showSoftInput
import com.hm.library.expansion.then
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.util.FileUtil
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
import com.ralnevan.chujian.expansion.animScale
import com.ralnevan.chujian.expansion.showHeadByOss
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.InfoStatusModel
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.helper.GlideEngine
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.util.CompressUtil
import kotlinx.android.synthetic.main.activity_supple.*
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.startActivity
import java.io.File
import java.util.Date

/**
 * 补充资料
 */

class SupplementaryActivity : BaseActivity() {

    /**
     * Holds either a local file path from the picker or from compression, or the headUrl loaded
     * from user info; refreshHead and doUpdate tell the two apart by file existence and path
     * shape.
     */
    var head_path: String? = null
    /**
     * Stays null until an upload succeeds, then holds the MD5 of the uploaded file. While
     * non-empty, doUpdate skips uploading and sends this value as headUrl.
     */
    var head_md5: String? = null

    /**
     * Zero means unset, so initUI leaves the age field empty.
     */
    var age: Int = 0
    /**
     * 0 means none chosen, 1 man, 2 woman, as written by refreshSex.
     */
    var sex: Int = 0

    override fun setUIParams() {
        setSwipeBack(false)
        setStatusBarDarkTheme(true)
        setStatusBarBgColor(Color.WHITE)
        layoutResID = R.layout.activity_supple
        setDoubleClickToExit(true)

        // Exposes the live screen through the companion; onDestroy clears it only if it still
        // points here.
        instance = this
    }

    companion object {
        var instance: SupplementaryActivity? = null
    }

    override fun onDestroy() {
        // The identity check keeps a newer instance registered when an older screen is destroyed
        // after it.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * Refuses to proceed without loaded user info, which the later !! dereferences in doUpdate
     * depend on.
     */
    override fun checkParams(): Boolean {
        if (App.instance.userInfo == null) {
            showTipsWarning("请重新登录")
            return false
        }
        return true
    }

    override fun initUI() {
        bindClicker(R.id.iv_head, R.id.iv_man, R.id.iv_woman, R.id.btn_update)

        if (App.instance.userInfo != null) {
            age = App.instance.userInfo!!.age
            head_path = App.instance.userInfo!!.headUrl
            sex = App.instance.userInfo!!.sex
            // then yields the string only when the condition holds, so age 0 gives "" and age 25
            // gives "25".
            ed_age.setText((age > 0).then(age.toString()) ?: "")
        }
        super.initUI()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_head -> {
                //照片选择
                pickOutHead()
            }
            R.id.iv_man -> {
                refreshSex(1)
            }
            R.id.iv_woman -> {
                refreshSex(2)
            }
            R.id.btn_update -> {
                checkUpdate()
            }
        }
    }

    private fun pickOutHead() {
        // Single-image gallery mode that returns on the first tap, so result holds at most one
        // item.
        PictureSelector.create(this as Activity)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(GlideEngine.createGlideEngine())
            .selectionMode(PictureConfig.SINGLE)
            .isSingleDirectReturn(true)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: MutableList<LocalMedia>?) {
                    if (result != null && result.size > 0) {
                        try {
                            // A newly picked file clears head_md5, so the next doUpdate uploads it
                            // instead of reusing the old MD5.
                            head_path = result!![0].realPath
                            head_md5 = null
                            refreshHead()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }

                override fun onCancel() {
                }

            })

    }

    override fun refreshUI() {
        // Redraws the avatar and the sex icons from the current fields.
        refreshHead()
        refreshSex(sex)
    }

    //男女
    //0空 1男 2女
    private fun refreshSex(sex: Int) {
        // Storing the value lets checkUpdate see the choice; 0 leaves both icons unchecked and
        // plays no animation.
        this.sex = sex
        //男生
        iv_man.setImageResource(
            (sex == 1).then(R.mipmap.icon_man)
                ?: R.mipmap.icon_man_unchecked
        )
        //女生
        iv_woman.setImageResource(
            (sex == 2).then(R.mipmap.icon_woman)
                ?: R.mipmap.icon_woman_unchecked
        )
        //动画
        if (sex != 0) {
            if (sex == 1) iv_man.animScale() else iv_woman.animScale()
        }
    }


    private fun refreshHead() {
        // Empty shows the add placeholder, and an existing local file is shown directly. Anything
        // else is loaded through showHeadByOss, with a default head chosen by sex and sized to the
        // view's measured width.
        if (TextUtils.isEmpty(head_path)) {
            iv_head.show(R.mipmap.icon_add_green)
        } else {
            if (File(head_path!!).exists()){
                iv_head.show(head_path!!)
            }else{
                iv_head.showHeadByOss(App.instance.uid, UIHelper.defaultHead(App.instance.userInfo?.sex), head_path, iv_head.measuredWidth)
            }
        }
    }

    private fun checkUpdate() {
        // Checks run in order: avatar, age present, age numeric, age 18 to 80 inclusive, then sex;
        // each failure warns, points at the control and stops. For example, "17" and "81" fail,
        // "18" and "80" pass, and "abc" fails at parsing.
        if (TextUtils.isEmpty(head_path)) {
            showTipsWarning("请设置您的头像")
            iv_head.animScale()
            return
        }

        if (TextUtils.isEmpty(ed_age.text)) {
            showTipsWarning("请输入您的年龄")
            ed_age.showSoftInput(true)
            return
        }
        try {
            age = Integer.parseInt(ed_age.text.toString())
        } catch (e: Exception) {
            showTipsWarning("请输入正确的年龄")
            ed_age.showSoftInput(true)
            return
        }
        if (age < 18) {
            showTipsWarning("年龄须满18周岁以上")
            ed_age.showSoftInput(true)
            return
        }
        if (age > 80) {
            showTipsWarning("年龄错误，请重新填写")
            ed_age.showSoftInput(true)
            return
        }

        if (sex == 0) {
            showTipsWarning("请选择您的性别")
            iv_man.animScale()
            iv_woman.animScale()
            return
        }


        doUpdate()
    }

    internal fun doUpdate() {
        // doUpdate is re-entered from the upload callback, so any open loading dialog is closed
        // first.
        cancelLoading()
        if (TextUtils.isEmpty(head_path)) {
            return
        }
        showLoading("请稍候", false, false)

        // Takes the upload branch only for a path with a slash, no http prefix and no MD5 yet;
        // after a successful upload head_md5 is set, so the re-entry falls through to the request.
        if (head_path!!.contains("/") && !head_path!!.startsWith("http") && TextUtils.isEmpty(head_md5)) {
            if (File(head_path!!).exists().not()) {
                showTipsWarning("文件不存在")
                cancelLoading()
                return
            }
            CompressUtil.compress(this, arrayListOf(head_path!!)) { _, pathList ->
                if (pathList != null && pathList.isNotEmpty()) {
                    // The compressed copy replaces the path, so both the upload name and the MD5
                    // are based on it.
                    head_path = pathList[0] //并修改原图存储图片路径

                    // The upload starts only once checkOssToken reports a usable token.
                    App.instance.checkOssToken { ok ->
                        if (ok) {
                            showLoading("头像上传中", false, false)
                            OSSController.upload(
                                head_path!!,
                                OSSConfig.nameForAlbum(head_path),
                                UserController.sysConfig.usrOssBucket
                            ) { progress, msg ->
                                if (progress < 0) {
                                    // A negative progress value is failure; clearing App.ossToken
                                    // makes the next attempt fetch a new token, and in debug mode
                                    // the raw message appears after 3 seconds.
                                    cancelLoading()
                                    showTipsWarning("头像上传失败，请稍后再试")
                                    if (App.instance.debugMode) runDelayed({
                                        showTipsMessage(msg.toString())
                                    }, 3000L)
                                    App.ossToken = null
                                    Logger.e(msg.toString())
                                } else if (progress > 0 && progress < 100) {
                                    // Values 1 to 99 only update the dialog; 0 or 100 count as
                                    // completion only with a message starting "success".
                                    showLoading("头像上传中\n$progress%", false, false)
                                } else if (!TextUtils.isEmpty(msg)) {
                                    if (msg!!.startsWith("success")) {
                                        // Re-entering with head_md5 set skips the upload branch
                                        // and submits the profile.
                                        head_md5 = FileUtil.getFileMD5(File(head_path!!))
                                        doUpdate()
                                    }
                                }
                            }
                        } else {
                            cancelLoading()
                            showTipsWarning("上传异常，请稍后再试")
                        }
                    }
                }

            }
            return
        }
        showLoading("请稍候", false, false)


        // Sends the MD5 after an upload, otherwise the path as it stands, such as an unchanged
        // remote headUrl.
        val avatar: String = TextUtils.isEmpty(head_md5).then(head_path) ?: head_md5!!
        val params = App.instance.createParamsByTokenAndUid()
        params["age"] = age
        params["sex"] = sex
        params["headUrl"] = avatar
        val inviteUser = ed_invite.text.toString()
        // The invite field is optional and only sent when filled.
        if (!TextUtils.isEmpty(inviteUser))
            params["inviteUser"] = inviteUser

        // Success needs both hm_valid and a non-null infoStatus; the local user info then mirrors
        // the submitted values before logging in again. Otherwise the server hint is shown.
        val onResult: (InfoStatusModel) -> Unit = { data ->
            cancelLoading()
            //上传完成
            if (data.hm_valid && data.data?.infoStatus != null) {
                App.instance.userInfo!!.infoStatus = data.data!!.infoStatus
                App.instance.userInfo!!.age = age
                App.instance.userInfo!!.sex = sex
                App.instance.userInfo!!.headUrl = avatar
                updateSuccess()
            } else

                showTipsWarning(data.hint)

        }

        val url = HttpUrl.user_setUserInfo
        val header = App.instance.createHeader(params)
        val activity: Activity? = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        val needCallBack = true
        val cache = false
        // Builds the call directly from HMRequest settings: GET for Method.GET, otherwise POST
        // with the JSON flag set only for POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            // Every parameter is sent as its toString value, so the age 25 becomes "25".
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // Drops the last character; with one header a=1, "\nheader:a=1&" becomes "\nheader:a=1".
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // Registers the call on a live BaseActivity; answered calls are removed walking backwards,
        // so removeAt never shifts indices not yet visited.
        if (activity is BaseActivity && !activity.isFinishing && !activity.isDestroyed) {
            try {
                // 清理已响应的请求，再登记本次请求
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
        call.execute(object : Callback<HMModel>() {

            // Parses the body as InfoStatusModel; any read or parse exception is logged and yields
            // null.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                return try {
                    val body = response.body()?.string()
                    Logger.t("HMRequest").w(body.toString())
                    Logger.t("HMRequest").json(body.toString())
                    Gson().fromJson(body, InfoStatusModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    null
                }
            }

            // Marks the call answered, then tries the exception message as InfoStatusModel JSON;
            // if that parses, it is handled as a normal response.
            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    val model = Gson().fromJson(e.message, InfoStatusModel::class.java)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")
                // Otherwise shows the parsed error when toasts are enabled and closes the loading
                // dialog on a live activity.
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
                if (needCallBack) {
                    // activity is always this screen, so the generic network warning appears
                    // whenever the screen is still alive.
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        this@SupplementaryActivity.cancelLoading()
                        this@SupplementaryActivity.showTipsWarning("网络不佳")
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // Even when checkResult fails, the model reaches onResult, which then shows
                    // its hint.
                    val checkResult = HMRequest.checkResult(needToastMSG, response, activity)
                    if (!checkResult) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                                onResult(response as InfoStatusModel)
                            }
                        }
                        return
                    }
                    // cache is false here, so this branch never runs.
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        onResult(response as InfoStatusModel)
                    }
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

    internal fun updateSuccess() {
        // Only after the new login completes does it open MainActivity and close this screen
        // without animation.
        UserController.reLogin(this) {
            startActivity<MainActivity>()
            finishWithoutAnim()
        }
    }

}
