/*
 * Handles the HTTP result of an OSS token request. The body is parsed into an OssTokenModel, and a
 * model whose hm_valid is set has its data stored in App.ossToken and its three credentials passed
 * to OSSController.ready. The ready callback stamps app.checkOssTokenTime and reports code == 0 to
 * callback, while invalid tokens, caught exceptions and network errors report false. onError first
 * tries to read the exception message as a token model and, if that works, hands it to onResponse
 * instead. Work tied to a non-null activity runs only while that activity is neither finishing nor
 * destroyed.
 */
package com.ralnevan.chujian.app

import android.app.Activity
import android.text.TextUtils
import com.google.gson.Gson
import com.hm.aliyun.oss.OSSController
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.then
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.http.OssTokenModel
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

/**
 * Request callback for the OSS token: a valid token is stored in [App.ossToken]
 * and handed to [OSSController], and the result is reported to [callback].
 */
class CheckOssTokenCallback : Callback<HMModel> {
    private var call: RequestCall? = null
    private var method: Method? = null
    private var fullUrl: String? = null
    /**
     * Holds the request's header text, whose element is cast to String whenever an error line is
     * logged.
     */
    private var headerLog: Ref.ObjectRef<*>? = null
    private var url: String? = null
    private var activity: Activity? = null
    /**
     * needToastMSG, needCallBack and cache are read with !!, so each must be set, as the
     * constructor does.
     */
    private var needToastMSG: Boolean? = null
    private var needCallBack: Boolean? = null
    private var cache: Boolean? = null
    /**
     * Read with !! inside every ready callback, where its checkOssTokenTime is set to the current
     * time.
     */
    internal var app: App? = null
    /**
     * Receives true only when OSSController.ready reports code 0, and every reported failure
     * passes false.
     */
    internal var callback: ((Boolean) -> Unit)? = null
    constructor(call: RequestCall ,method: Method ,fullUrl: String ,headerLog: Ref.ObjectRef<*>
        ,url: String ,activity: Activity? ,needToastMSG: Boolean ,needCallBack: Boolean
        ,cache: Boolean ,app: App ,callback: ((Boolean) -> Unit) ) {
        this.call = call
        this.method = method
        this.fullUrl = fullUrl
        this.headerLog = headerLog
        this.url = url
        this.activity = activity
        this.needToastMSG = needToastMSG
        this.needCallBack = needCallBack
        this.cache = cache
        this.app = app
        this.callback = callback
    }
    override fun parseNetworkResponse (response: Response,id: Int): HMModel?
     {
        // Stays null when reading or parsing fails, because the exception is logged rather than
        // thrown.
        var model: HMModel? = null
        try {
            val string = response.body()?.string()
            // the body carries the OSS credentials, so only its size is logged
            Logger.t(TAG).w("response: ${string?.length ?: 0} chars")
            // Parsed straight into OssTokenModel, so onResponse can cast the HMModel back to that
            // type.
            model  =Gson().fromJson(string,OssTokenModel::class.java)
        } catch (e : Exception){
            Logger.e(e.message.toString())
        }
    return model

    }
    override fun onError(c: Call,e: Exception,id: Int) {
        // Marks the call as answered before anything else, as onResponse also does.
        call!!.setHasResponse(true)
        try {
            // An error message may carry a JSON body. If it parses as a token model, onResponse
            // handles it and this method stops after logging.
            val model=Gson().fromJson(e.message,OssTokenModel::class.java)
            if (model != null) {
                onResponse(model, id)
                Logger.t(TAG).e("onError : " + e.message)
                return
            }
        }catch (e :Exception){
            Logger.e(e.message.toString())
        }
        Logger.t(TAG).e(Date().toString() + "\n" + method + "\n" + fullUrl + headerLog!!.element as String + "\n" + e + "\n" + e.message)
        try {
            // parseError builds the text shown when needToastMSG is true. Any exception here is
            // only logged and does not stop the callback report below.
            val value = HMRequest.parse.parseError(url!!, e)
            if (activity != null && !activity!!.isFinishing && !activity!!.isDestroyed) {
                if (needToastMSG!!) {
                    HMRequest.showMessage.invoke(activity!!, value!!)
                }
                // Only BaseActivity exposes cancelLoading, so other Activity types are left as
                // they are.
                if (activity is BaseActivity) {
                    (activity as BaseActivity).cancelLoading()
                }
            }
        }catch (e : Exception){
            Logger.e(e.message.toString())
        }
        if (needCallBack!!) {
            if (activity == null) {
                try {
                    // If the callback itself throws, it is invoked a second time with false, and
                    // an exception from that second call is not caught here.
                    callback?.invoke(false)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                    callback?.invoke(false)
                }

            } else if (!activity!!.isFinishing && !activity!!.isDestroyed) {
                try {
                    callback?.invoke(false)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                    callback?.invoke(false)
                }

            }
        }

    }

    override fun onResponse(response: HMModel,id: Int) {
        try {
            call!!.setHasResponse(true)
            // When checkResult rejects the result, it is logged and, if needCallBack is set, the
            // token is still applied as below. Nothing is cached and the method returns.
            if (!HMRequest.checkResult(needToastMSG!!, response, activity)) {
                Logger.t(TAG).e("error\nurl:" + fullUrl + headerLog!!.element as String + "\n" + GsonUtil.instance.toJson(response))
                if (needCallBack!!) {
                    if (activity == null) {
                        // The cast throws for any other HMModel. It sits outside the inner try, so
                        // only the outer catch logs it and callback is never invoked.
                        val model = response as OssTokenModel
                        try {
                            if (model.hm_valid){
                                App.ossToken=model.data
                                // Each !! throws if data or any credential is null, and the inner
                                // catch turns that into callback(false). For example, code 0 gives
                                // callback(true) and any other code gives callback(false), with
                                // checkOssTokenTime set in both cases.
                                OSSController.ready(App.ossToken!!.accessKeyId!!,App.ossToken!!.accessKeySecret!!,App.ossToken!!.securityToken!!,{code,msg->
                                    Logger.e("ossToken refresh ${then(code==0,"success")?:"failed"}\n$msg")
                                    app!!.checkOssTokenTime = System.currentTimeMillis()
                                    callback?.invoke(code ==0)
                                })
                            }else{
                                callback?.invoke(false)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            callback?.invoke(false)
                        }

                    } else if (!activity!!.isFinishing && !activity!!.isDestroyed) {
                        val model = response as OssTokenModel
                        try {
                            if (model.hm_valid){
                                App.ossToken=model.data
                                OSSController.ready(App.ossToken!!.accessKeyId!!,App.ossToken!!.accessKeySecret!!,App.ossToken!!.securityToken!!,{code,msg->
                                    Logger.e("ossToken refresh ${then(code==0,"success")?:"failed"}\n$msg")
                                    app!!.checkOssTokenTime = System.currentTimeMillis()
                                    callback?.invoke(code ==0)
                                })
                            }else{
                                callback?.invoke(false)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            callback?.invoke(false)
                        }

                    }
                }
                return
            }
            // Only results accepted by checkResult are cached, keyed by the full URL.
            if (cache!!) {
                Cacher.set(fullUrl!!, response)
            }

            // Without an activity the token is applied unconditionally. With one, it is applied
            // only while that activity is alive.
            if (activity == null) {
                val model = response as OssTokenModel
                try {
                    if (model.hm_valid){
                        App.ossToken=model.data
                        OSSController.ready(App.ossToken!!.accessKeyId!!,App.ossToken!!.accessKeySecret!!,App.ossToken!!.securityToken!!,{code,msg->
                            Logger.e("ossToken refresh ${then(code==0,"success")?:"failed"}\n$msg")
                            app!!.checkOssTokenTime = System.currentTimeMillis()
                            callback?.invoke(code ==0)
                        })
                    }else{
                        callback?.invoke(false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback?.invoke(false)
                }

            } else if (!activity!!.isFinishing && !activity!!.isDestroyed) {
                // Reached only while the activity is neither finishing nor destroyed. Otherwise
                // the result is dropped and callback is not called.
                val model = response as OssTokenModel
                try {
                    if (model.hm_valid){
                        App.ossToken=model.data
                        OSSController.ready(App.ossToken!!.accessKeyId!!,App.ossToken!!.accessKeySecret!!,App.ossToken!!.securityToken!!,{code,msg->
                            Logger.e("ossToken refresh ${then(code==0,"success")?:"failed"}\n$msg")
                            app!!.checkOssTokenTime = System.currentTimeMillis()
                            callback?.invoke(code ==0)
                        })
                    }else{
                        callback?.invoke(false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback?.invoke(false)
                }

            }
            return

        } catch (e: Exception) {
            // Exceptions escaping the branches above, such as a failed cast or a null flag, are
            // only logged, and callback receives nothing.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("" + e.message)
            }
        }

    }

    /**
     * Tag for this class's Logger.t entries.
     */
    companion object {
        private const val TAG = "HMRequest"
    }

}
