/*
 * Runs a selfie check: the user takes a photo in a randomly chosen posture, the photo goes to OSS
 * storage, and then the posture number and the photo's MD5 are posted to the selfie-auth endpoint.
 * The camera button picks the posture and opens CameraActivity. onActivityResult stores the
 * returned path and shows a preview. The submit button checks the OSS token, calls uploadPhoto,
 * and in its callback builds and sends the HTTP request by hand through OkHttpUtils. image_path
 * and posture are the shared state, so submit only goes ahead once a photo has come back. A
 * successful response closes the screen; a failure keeps it open.
 */
package com.ralnevan.chujian.ui.activity.mine.auth

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.google.gson.Gson
import com.hm.aliyun.oss.OSSController
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.show
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.util.FileUtil
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.controller.UserController
import com.ralnevan.chujian.http.AuthModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.activity.mine.auth.camera.CameraActivity
import okhttp3.Call
import okhttp3.Response
import java.io.File
import java.util.Date
import java.util.Random

class AuthActivity : BaseActivity() {

    /**
     * Set only in onActivityResult from the "imagePath" extra and null until then; doSumbit and
     * uploadPhoto both stop early while it is empty.
     */
    var image_path:String? = null
    /**
     * Stays 0 until the camera button is pressed, then holds 1 to 4; the same value is sent as
     * "posture" on submit.
     */
    var posture:Int = 0

    override fun setUIParams() {
        layoutResID = R.layout.activity_auth
        isHideActionBar = false
        statusBarBgColor = Color.WHITE
        toolBarCutline = R.drawable.shape_cutline
    }

    override fun initUI() {
        setTitle("认证聊主", true)
        bindClicker(R.id.ifv_right, R.id.tv_do_sumbit)
        super.initUI()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ifv_right->{
                // nextInt(4) gives 0 to 3, so for example 2 becomes posture 3. The same number
                // goes to the camera as MaskType, so the screen's mask and the submitted posture
                // match.
                posture = Random().nextInt(4) + 1
                val intent = Intent(this, CameraActivity::class.java)
                intent.putExtra("MaskType", posture)
                // onActivityResult does not check this request code or the result code; it only
                // checks whether data came back.
                startActivityForResult(intent, 1000)
            }
            R.id.tv_do_sumbit->{
                doSumbit()
            }
        }
    }

    private fun doSumbit() {
        if (TextUtils.isEmpty(image_path)) {
            showTipsWarning("请先拍摄本人自拍照")
            return
        }

        // The upload runs only when the token check passes with true; on false nothing further
        // happens here.
        App.instance.checkOssToken {
            if (it) {
                // Inside this lambda, image_path is the callback's second argument, the MD5 from
                // uploadPhoto, and it hides the field of the same name.
                uploadPhoto { code, image_path ->
                    // code -1 上传失败, 0 上传成功 (image_path 为图片 md5)
                    if(code==0 && !TextUtils.isEmpty(image_path)){
                        val params = App.instance.createParamsByTokenAndUid()
                        params["posture"] = posture
                        params["photoUrl"] = image_path!!
                        val url = HttpUrl.mine_selfieAuth
                        val activity: Activity? = this
                        val header = App.instance.createHeader(params)
                        // The HTTP method comes from HMRequest's global setting. GET uses a GET
                        // builder; any other method uses a POST builder, with the JSON flag set
                        // only for POST_JSON.
                        val method = HMRequest.method
                        val needCallBack = HMRequest.baseNeedCallBack
                        val needToastMSG = HMRequest.baseNeedToastMSG
                        val cache = false

                        val builder = when (method) {
                            Method.GET -> OkHttpUtils.get()
                            else -> OkHttpUtils.post(method == Method.POST_JSON)
                        }
                        // Each value is added through toString, so the Int posture is sent as
                        // text.
                        for (key in params.keys) {
                            builder.addParams(key, params[key].toString())
                        }
                        var headerLog = "\nheader:"
                        for (key in header.keys) {
                            builder.addHeader(key, header[key])
                            headerLog += "$key=${header[key]}&"
                        }
                        // 去掉末尾多余的一个字符
                        headerLog = headerLog.substring(0, headerLog.length - 1)
                        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
                        // fullURL is used only in log lines and as the cache key; the request
                        // itself goes to url with params added through the builder.
                        val fullURL = HMRequest.getFullURL(url, params)
                        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")

                        val call = builder.url(url).build()
                        call.connTimeOut(HMRequest.connTimeOut)
                        call.readTimeOut(HMRequest.readTimeOut)
                        call.writeTimeOut(HMRequest.writeTimeOut)

                        // Before the new call is added to the activity's call list, the list is
                        // pruned of calls that already have a response. It walks backwards so
                        // removeAt does not shift indices still to be visited. Any exception is
                        // swallowed, so a tracking failure does not stop the request.
                        if (activity != null && activity is BaseActivity) {
                            if (!activity.isFinishing && !activity.isDestroyed) {
                                try {
                                    val callList = activity.hmRequstCallList
                                    // 移除已经有响应的请求
                                    for (index in callList.size - 1 downTo 0) {
                                        if (callList[index].hasResponsed()) {
                                            callList.removeAt(index)
                                        }
                                    }
                                    activity.hmRequstCallList.add(call)
                                } catch (e: Exception) {}
                            }
                        }

                        call.execute(object : Callback<HMModel>() {

                            override fun onResponse(response: HMModel, id: Int) {
                                try {
                                    // Marking the call as answered lets the next pruning pass
                                    // remove it from hmRequstCallList.
                                    call.setHasResponse(true)
                                    // When the result check fails, the screen stays open with
                                    // the photo, so the user can submit again.
                                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n${GsonUtil.instance.toJson(response)}")
                                        if (needCallBack) {
                                            if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                                                cancelLoading()
                                            }
                                        }
                                        return
                                    }
                                    // cache is fixed to false, so this write never runs.
                                    if (cache) {
                                        Cacher.set(fullURL, response)
                                    }
                                    // activity is this screen, so in practice only the finishing
                                    // and destroyed checks matter. The cast relies on
                                    // parseNetworkResponse and onError building AuthModel; a
                                    // failed cast is caught below.
                                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                                        val model = response as AuthModel
                                        showTipsSuccess(model.hint)
                                        cancelLoading()
                                        finish()
                                    }
                                } catch (e: Exception) {
                                    if (HMApp.debugMode) {
                                        e.printStackTrace()
                                    }
                                    if (!TextUtils.isEmpty(e.message)) {
                                        Logger.e("${e.message}")
                                    }
                                }
                            }

                            // Reads the body once and maps it to AuthModel. Any read or parse
                            // error is logged, and null is returned.
                            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                                try {
                                    val json = response.body()?.string()
                                    Logger.t("HMRequest").w("$json")
                                    Logger.t("HMRequest").json("$json")
                                    return Gson().fromJson(json, AuthModel::class.java)
                                } catch (e: Exception) {
                                    Logger.e("${e.message}")
                                }
                                return null
                            }

                            // Gson returns null for a null message, so an exception without a
                            // message goes straight to the generic handling below. A message that
                            // parses as AuthModel is passed to onResponse and handled as a normal
                            // reply.
                            override fun onError(c: Call, e: Exception, id: Int) {
                                call.setHasResponse(true)
                                try {
                                    val model: HMModel? = Gson().fromJson(e.message, AuthModel::class.java)
                                    if (model != null) {
                                        onResponse(model, id)
                                        Logger.t("HMRequest").e("onError : ${e.message}")
                                        return
                                    }
                                } catch (e1: Exception) {
                                    Logger.e("${e1.message}")
                                }
                                Logger.t("HMRequest").e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")
                                try {
                                    // The text comes from HMRequest's error parser and is shown
                                    // only when toasts are enabled.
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
                                    Logger.e("${e1.message}")
                                }
                                if (needCallBack) {
                                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                                        // A failed request keeps the screen and its photo open.
                                        cancelLoading()
                                    }
                                }
                            }
                        }, 0)
                    }else{
                        // Reached when the upload code is not 0 or the MD5 is empty. uploadPhoto's
                        // own failure branch has already dismissed the loading view, so this call
                        // repeats that.
                        cancelLoading()
                    }
                }
            }
        }

    }

    /**
     * Uploads the photo under a name built from its path and MD5, then reports (0, md5) on success
     * or (-1, null) on failure. If the path is empty or the MD5 cannot be computed, it returns
     * without calling callback and without showing loading.
     */
    fun uploadPhoto(callback: (Int, String?) -> Unit) {
        if (TextUtils.isEmpty(image_path)) return
        var md5 :String? = null
        try {
            // Errors while hashing are swallowed; md5 stays null and the check below ends the
            // call.
            md5 = FileUtil.getFileMD5(File(image_path!!))
        }catch (e:Exception){}
        if(TextUtils.isEmpty(md5)){
            return
        }
        // The loading view opened here is dismissed by the failure branch below or by doSumbit's
        // request handlers.
        showLoading("图片上传中", false, false)
        val oss_image_name = OSSConfig.nameForAuth(image_path, md5)
        // A state of -1 means failure. For any other state, callback runs only when msg starts
        // with "success", and other messages are ignored.
        OSSController.upload(image_path!!, oss_image_name, UserController.sysConfig.usrOssBucket) { state, msg ->
            when (state) {
                -1 -> {
                    cancelLoading()
                    showTipsWarning("图片上传失败，请稍后再试")
                    if (App.instance.debugMode) {
                        // Waits 3000 ms so the raw upload message shows after the warning tip
                        // instead of covering it.
                        runDelayed({ showTipsMessage("$msg") }, 3000)

                    }
                    // Clears the stored OSS token after a failed upload.
                    App.ossToken = null
                    Logger.e("$msg")
                    callback(-1, null)
                }

                else -> {
                    // Empty or null messages on non-failure states leave the upload pending with
                    // no callback.
                    if (msg.isNullOrEmpty()) return@upload
                    if (msg!!.startsWith("success")) {
                        callback(0, md5)
                    }
                }
            }
        }
    }

    /**
     * Any returned Intent replaces image_path, even when it has no "imagePath" extra. The preview
     * is refreshed only when the new path is not empty.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        data?.let {
            image_path = it.getStringExtra("imagePath")
            if (!TextUtils.isEmpty(image_path)) {
                val iv_take_photo = findViewById<ImageView>(R.id.iv_take_photo)
                iv_take_photo.show(image_path)
            }
        }
    }

}
