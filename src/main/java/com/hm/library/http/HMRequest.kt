/*
 * Wraps a shared OkHttp client in one static entry point for form, JSON, upload and download
 * requests. One of the two init overloads builds the client with a persisted cookie jar (the
 * second also takes certificates) and must run first, since every request builds on that client.
 * request hands back the raw body string, while go and upload parse the body with Gson into an
 * HMModel subtype and pass it through checkResult before the caller sees it. All defaults (params,
 * headers, method, timeouts, toast and callback flags, error parser, message display) are mutable
 * companion fields shared by every caller. Download progress is also kept in companion fields.
 */
package com.hm.library.http

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.http.okhttp.callback.FileCallBack
import com.hm.library.http.okhttp.https.HttpsUtils
import com.hm.library.http.okhttp.request.ProgressResponseListener
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.Proxy
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Has no instance state; everything lives in the companion object, so settings changed by one
 * caller affect every later call.
 */
class HMRequest {
    companion object {
        /**
         * Default parameter map for request, go and upload, read when each call is made; a caller
         * that mutates this shared map changes the defaults for all later calls.
         */
        var params: HashMap<String, Any> = hashMapOf()
        var header: HashMap<String, String> = hashMapOf()
        @JvmName("putHeader") fun setHeader(h: HashMap<String, String>) { header = h }
        @JvmName("putParams") fun setParams(p: HashMap<String, Any>) { params = p }
        /**
         * Default method for request and go; GET selects the GET builder and every other value
         * selects the POST builder.
         */
        var method = Method.POST
        /**
         * Default url for request and go; left empty until a caller assigns it, so calls relying
         * on the default need it set first.
         */
        var server = ""//服务器地址
        /**
         * Read, write and connect timeouts in milliseconds, applied per call by request and go and
         * to upload's client; they are separate from the timeouts passed to init.
         */
        var readTimeOut: Long = 10000L          //读取超时10s
        var writeTimeOut: Long = 30000L         //写入超时30s
        var connTimeOut: Long = 10000L             //连接超时10s
        // Getter forms of the four settings above (ChatRoomListActivity).
        @JvmName("methodFn") fun getMethod() = method
        @JvmName("readTimeOutFn") fun getReadTimeOut() = readTimeOut
        @JvmName("writeTimeOutFn") fun getWriteTimeOut() = writeTimeOut
        @JvmName("connTimeOutFn") fun getConnTimeOut() = connTimeOut
        /**
         * Defaults for needToastMSG and needCallBack, used only by go; request and upload use
         * their own literal defaults (true and false).
         */
        var baseNeedToastMSG = false
        var baseNeedCallBack = false
        /**
         * Error strategy: turns a failed call into display text (parseError) and receives invalid
         * models from checkResult (onError).
         */
        var parse: HMExceptionInfo = BaseExceptionInfo()
        /**
         * Replaceable display hook used for every error message here; the default ignores the
         * context and shows a TipsToast.
         */
        var showMessage:(activity:Context,message:String)->Unit = { activity: Context, message: String ->
            TipsToast.show(message)
        }

        /**
         * 初始化okhttp
         */
        public fun init(context: Context,
                        connectTimeout: Long = 10000,
                        readTimeout: Long = 10000,
                        tag: String = "HMRequest",
                        proxy: Proxy?=null) {
            // The cookie jar keeps cookies in memory (SetCookieCache) and persists them in
            // SharedPreferences, so a session cookie from one request is sent on later ones and
            // survives app restarts.
            val cookieJar = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(context))
            val okHttpClient = OkHttpClient.Builder()
                    .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .cookieJar(cookieJar)
                    .proxy(proxy)
                    .build()

            // Installs the client for every later OkHttpUtils call; calling init again replaces
            // it.
            OkHttpUtils.initClient(okHttpClient)
        }
        /**
         * 初始化okhttp
         */
        public fun init(
                context: Context,
                bksFile: InputStream?=null,
                password: String?=null,
                certificates: Array<InputStream>?=null,
                connectTimeout: Long = 10000,
                readTimeout: Long = 10000,
                tag: String = "HMRequest",
                proxy: Proxy?=null) {
            val cookieJar = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(context))
            // Builds the SSL socket factory and trust manager from the given certificate streams
            // and/or key store with its password; both are set on the client below.
            val builder = HttpsUtils.getSslSocketFactory(certificates, bksFile, password)
            val okHttpClient = OkHttpClient.Builder()
                    .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .cookieJar(cookieJar)
                    .proxy(proxy)
                    .sslSocketFactory(builder.sSLSocketFactory, builder.trustManager)
                    .build()

            OkHttpUtils.initClient(okHttpClient)
        }

        /**
         * Sends a request and delivers the raw response text. completionHandler gets the body
         * string on success, or null on failure only when needCallBack is true. The body is cached
         * under the full URL when cache is set, but this method never reads the cache. The
         * returned RequestCall can be cancelled by the caller.
         */
        fun request(url: String =server,
                    params: HashMap<String, Any> = this.params,
                    method: Method =this.method,
                    header: HashMap<String, String> = this.header,
                    activity: Activity?=null, cache: Boolean = false, needCallBack: Boolean = false,needToastMSG:Boolean=true, retryNum: Int=0,
                    completionHandler: (String?) -> Unit): RequestCall {
            // The boolean tells the POST builder whether the method is POST_JSON.
            val model = when(method){
                Method.GET->OkHttpUtils.get()
                else->OkHttpUtils.post(method==Method.POST_JSON)
            }
            // Every value is sent as its toString(); a File becomes its path text and a null value
            // the text "null".
            for (key in params.keys) {
                model.addParams(key, params[key].toString())
            }
            // Builds the header part of the log line; for headers {a=1, b=2} it becomes
            // "\nheader:a=1&b=2&" and the substring trims the last "&". With no headers the
            // substring removes the colon instead, leaving "\nheader".
            var log = "\nheader:"
            for (key in header.keys) {
                model.addHeader(key, header[key])
                log+=key+"="+header[key]+"&"
            }
            log = log.substring(0, log.length - 1)
            // Added after the caller's headers, so the device info is always sent as User-Agent,
            // even if the header map has one.
            model.addHeader("User-Agent",HMApp.deviceInfo.toString())
            // The full URL is used only for logging and as the cache key; the request itself gets
            // the bare url, with the params handed to the builder.
            val fullURL = getFullURL(url, params)
            var s = Date().toString().plus("\n")
                .plus(method)
                .plus("\nurl:")
                .plus(fullURL)
                .plus(log)
            Logger.t("HMRequest").w(s)

            val call= model
                    .url(url)
                    .build()
            // Per-call timeouts taken from the companion fields, not from the method arguments.
            call.connTimeOut(connTimeOut)
            call.readTimeOut(readTimeOut)
            call.writeTimeOut(writeTimeOut)


            // Records the call on a live BaseActivity so the activity can reach its outstanding
            // calls. Entries that have already responded are pruned first. Walking the list
            // backwards keeps each removal from shifting indices not yet visited. Any exception
            // while doing this is ignored, and the request still goes out.
            if(activity!=null&&activity is BaseActivity){
                if (!activity.isFinishing&&!activity.isDestroyed) {
                    try {
                        val list = activity.hmRequstCallList
                        for(index in list.size-1 downTo 0){
                            if(list[index].hasResponsed()){
                                list.removeAt(index)
                            }
                        }
                        activity.hmRequstCallList.add(call)
                    }catch (e:Exception){

                    }
                }
            }


            // retryNum is handed to RequestCall.execute along with the callback.
            call.execute(object :
                Callback<String>() {
                override fun parseNetworkResponse(response: Response,id: Int): String? {
                    // The body is read fully as a string; a missing body yields null.
                    return response.body()?.string()
                }

                // Failure path: marks the call as answered so the activity's list can prune it,
                // then logs the method, URL, headers and exception.
                override fun onError(c: Call, e: Exception, id: Int) {
                    call.setHasResponse(true)
                    Logger.t("HMRequest")
                            .e(
                                    Date().toString().plus("\n")
                                            .plus(method)
                                            .plus("\n")
                                            .plus(fullURL)
                                            .plus(log)
                                            .plus("\n")
                                            .plus(e)
                                            .plus("\n")
                                            .plus(e.message)
                            )
                    // The message is computed even when nothing will show it.
                    val message = parse.parseError(url, e)
                    // Toast and loading dismissal happen only if the activity is still alive; with
                    // a null activity neither happens.
                    if(activity != null && !activity.isFinishing&&!activity.isDestroyed){
                        if(needToastMSG){
                            showMessage(activity, message)
                        }
                        if(activity is BaseActivity) activity.cancelLoading()
                    }
                    // Callers hear about failures only when they opt in, and then get null. A
                    // finished or destroyed activity suppresses the callback.
                    if(needCallBack){
                        if(activity==null) completionHandler(null)
                        else if(!activity.isFinishing&&!activity.isDestroyed) completionHandler(null)
                    }
                }

                override fun onResponse(response: String,id: Int) {
                    call.setHasResponse(true)
                    // Stores the raw string under the full URL, e.g. "u?x=1" for url "u" with
                    // params {x=1}.
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    // Success is always delivered unless the given activity is finishing or
                    // destroyed, in which case the result is dropped.
                    if(activity==null) completionHandler(response)
                    else if(!activity.isFinishing&&!activity.isDestroyed) completionHandler(response)
                }
            },retryNum)
            return call
        }

        /**
         * Builds a display URL by appending params as key=value pairs joined by "&". For url "u"
         * with {x=1, f=File("/s/p.png")} it gives "u?x=1&f=/s/p.png". Values are not URL-encoded,
         * order follows HashMap iteration, and empty params return url unchanged.
         */
        fun getFullURL(url: String, params: Map<String, Any>): String {
            var fullURL = url
            if (!params.isEmpty()) {
                fullURL += "?"
                for (key in params.keys) {
                    fullURL += if (params[key] is File) {
                        (key + "=" + (params[key] as File).absolutePath).plus("&")
                    } else {
                        (key + "=" + params[key]).plus("&")
                    }
                }
                // Drops the trailing "&" left by the loop.
                fullURL = fullURL.substring(0, fullURL.length - 1)
            }
            return fullURL
        }

        /**
         * Typed variant of request: inline and reified so T::class.java is available to Gson. Its
         * toast and callback defaults come from baseNeedToastMSG and baseNeedCallBack.
         */
        inline fun <reified T : HMModel> go(url: String =server,
                    params: HashMap<String, Any> = this.params,
                    method: Method = this.method,
                    header: HashMap<String, String> = this.header,
                    activity: Activity?=null, cache: Boolean = false, needCallBack: Boolean = baseNeedCallBack,needToastMSG:Boolean=baseNeedToastMSG, retryNum: Int=0,
                    crossinline completionHandler: (T?) -> Unit): RequestCall {
            val model = when(method){
                Method.GET->OkHttpUtils.get()
                else->OkHttpUtils.post(method==Method.POST_JSON)
            }
            for (key in params.keys) {
                model.addParams(key, params[key].toString())
            }
            var log = "\nheader:"
            for (key in header.keys) {
                model.addHeader(key, header[key])
                log+=key+"="+header[key]+"&"
            }
            log = log.substring(0, log.length - 1)
            model.addHeader("User-Agent",HMApp.deviceInfo.toString())
            val fullURL = getFullURL(url, params)
            var s = Date().toString().plus("\n")
                    .plus(method)
                    .plus("\nurl:")
                    .plus(fullURL)
                    .plus(log)
            Logger.t("HMRequest").w(s)

            val call= model
                    .url(url)
                    .build()
            call.connTimeOut(connTimeOut)
            call.readTimeOut(readTimeOut)
            call.writeTimeOut(writeTimeOut)
            // With cache on, a stored entry for the full URL is handed to the handler at once as
            // T. The call is returned without being executed or registered on the activity, and no
            // network request is made.
            if (cache) {
                val model = Cacher.get(fullURL) as T?
                if (model != null) {
                    Logger.t("HMRequest").w(fullURL+"\n-------LoadCache------")
                    completionHandler(model)
                    return call
                }
            }

            if(activity!=null&&activity is BaseActivity){
                if (!activity.isFinishing&&!activity.isDestroyed) {
                    try {
                        val list = activity.hmRequstCallList
                        for(index in list.size-1 downTo 0){
                            if(list[index].hasResponsed()){
                                list.removeAt(index)
                            }
                        }
                        activity.hmRequstCallList.add(call)
                    }catch (e:Exception){

                    }
                }
            }


            call.execute(object :
                    Callback<T>() {

                // Parses the body into T. The raw text is logged twice, once plain and once
                // pretty-printed as JSON. Any read or parse failure is logged and yields null.
                override fun parseNetworkResponse(response: Response,id: Int): T?{
                    try {
                        val string = response.body()?.string()
                        Logger.t("HMRequest").w(string.toString())
                        Logger.t("HMRequest").json(string.toString())
                        val gson = Gson()
                        return gson.fromJson(string, T::class.java)
                    }catch (e:Exception){
                        Logger.e(e.message.toString())
                    }
                    return null
                }
                // Before treating this as a failure, the exception message is parsed as a T. If
                // that works, the error goes through onResponse, including checkResult, and the
                // normal error path is skipped.
                override fun onError(c: Call, e: Exception, id: Int) {
                    call.setHasResponse(true)
                    try {
                        val gson = Gson()
                        val fromJson = gson.fromJson(e.message, T::class.java)
                        if (fromJson != null) {
                            onResponse(fromJson, id)
                            Logger.t("HMRequest").e("onError : " + e.message)
                            return
                        }
                    } catch (ex: Exception) {
                        Logger.e(ex.message.toString())
                    }

                    Logger.t("HMRequest")
                            .e(
                                    Date().toString().plus("\n")
                                            .plus(method)
                                            .plus("\n")
                                            .plus(fullURL)
                                            .plus(log)
                                            .plus("\n")
                                            .plus(e)
                                            .plus("\n")
                                            .plus(e.message)
                            )
                    // Guarded so an exception from parseError or showMessage cannot stop the
                    // optional null callback below.
                    try {
                        val message = parse.parseError(url, e)
                        if(activity != null && !activity.isFinishing&&!activity.isDestroyed){
                            if(needToastMSG){
                                showMessage(activity, message)
                            }
                            if(activity is BaseActivity) activity.cancelLoading()
                        }
                    } catch (ex: Exception) {
                        Logger.e(ex.message.toString())
                    }
                    if(needCallBack){
                        if(activity==null) completionHandler(null)
                        else if(!activity.isFinishing&&!activity.isDestroyed) completionHandler(null)
                    }
                }

                // Every response passes checkResult first. Invalid ones, including a null model
                // from a failed parse, are logged and reach the handler only if needCallBack is
                // set. Valid ones are cached when requested and then delivered. Exceptions here,
                // including those thrown by completionHandler, are logged and swallowed.
                override fun onResponse(response: T,id: Int) {
                    try {
                        call.setHasResponse(true)
                        if (!checkResult(needToastMSG, response, activity)){
                            Logger.t("HMRequest").e("error".plus("\nurl:")
                                    .plus(fullURL)
                                    .plus(log)
                                    .plus("\n").plus(GsonUtil.instance.toJson(response)))
                            if(needCallBack){
                                if(activity==null) completionHandler(response)
                                else if(!activity.isFinishing&&!activity.isDestroyed) completionHandler(response)
                            }
                            return
                        }
                        // Only results that passed checkResult are cached, so the cache in go
                        // never serves a model that failed hm_valid.
                        if (cache) {
                            Cacher.set(fullURL, response)
                        }
                        if(activity==null) completionHandler(response)
                        else if(!activity.isFinishing&&!activity.isDestroyed) completionHandler(response)
                    }catch (e:Exception){
                        if (HMApp.debugMode) {
                            e.printStackTrace()
                        }
                        if (!TextUtils.isEmpty(e.message)) Logger.e("" + e.message)
                    }
                }
            },retryNum)
            return call
        }

        /**
         * Download progress state shared by every download call: the resume offset, the progress
         * listener, and totals computed from the offset.
         */
        var breakPoints = 0L
        var listener:ProgressResponseListener?=null
        var totalBytes = 0L
        var contentLength = 0L
        var total = 0
        var cur = 0
        var i = 0
        /**
         * Starts at -1 so the first progress value, even 0, counts as a change and is reported.
         */
        var download_progress = -1
        /**
         * Downloads url into path/fileName. completionHandler receives (percent, null) while
         * progress changes, (100, file) on completion, and (-1, null) on an incomplete result. On
         * errors it gets (-1, null) only when needCallBack is set. With breakPoint, the byte
         * offset is saved in Cacher so a later call for the same file can resume.
         */
        fun download(url:String, path:String, fileName:String, deleteIfExist:Boolean=false, showToastonResponse:Boolean=true, activity: Activity?=null, needCallBack:Boolean=false, retryNum:Int=0, breakPoint:Boolean=false, completionHandler: (Int, File?) -> Unit){

            // Creates the target directory, including any missing parents, before the file
            // callback writes into it.
            if(!File(path).exists()) File(path).mkdirs()
            if(deleteIfExist&&File(path+"/"+fileName).exists()) File(path+"/"+fileName).delete()
            // Reset on every call so one file's offset never carries over to another.
            breakPoints = 0L
            if(breakPoint){
                // Resumes only when the last file recorded for resume is this same path. The
                // stored offset defaults to 0, and the path is then recorded for next time.
                if (Cacher.getString("breakPointsFile") == path+"/"+fileName) breakPoints = (Cacher.get("breakPoints",0L) as Number).toLong()
                Cacher.set("breakPointsFile", path+"/"+fileName)
                // Adds the resume offset to the progress of this transfer. With breakPoints 400,
                // bytesRead 100 and contentLength1 600, it gives totalBytes 500, total 1000 and i
                // 50.
                listener = object:ProgressResponseListener{
                    override fun onReponseProgress(bytesRead: Long, contentLength1: Long, done: Boolean) {
                        totalBytes = bytesRead+ breakPoints
                        total = (contentLength1+ breakPoints).toInt()
                        cur = (totalBytes+ breakPoints).toInt()
                        i = (100 * totalBytes / total).toInt()
                        Logger.e("breakPoints:"+breakPoints+",contentLength:"+contentLength1+",totalBytes:"+totalBytes+",i:"+i+",total:"+total)
                    }
                }
            }

            try {
                // Asks the server for bytes from the offset onward; with offset 0 this is
                // "bytes=0-", the whole file.
                OkHttpUtils.get().url(url).addHeader("RANGE", "bytes=" + breakPoints + "-").build()
                        .execute(
                                object : FileCallBack(path, fileName, breakPoint, breakPoints) {

                                    override fun onResponse(response: File?, id: Int) {
                                        if (activity is BaseActivity) {
                                            activity.cancelLoading()
                                        }
                                        // A null file without 100% progress counts as incomplete.
                                        // The bytes so far are saved for resuming and -1 is
                                        // reported. Otherwise the saved offset is cleared and 100
                                        // is reported with the file.
                                        if (i != 100 && response == null) {
                                            if(breakPoint) Cacher.set("breakPoints", totalBytes)
                                            completionHandler(-1, null)
                                        } else {
                                            if(breakPoint) Cacher.set("breakPoints", 0)

                                            completionHandler(100, response)
                                            // The success toast shows the saved file's absolute
                                            // path and needs a non-null activity.
                                            if (showToastonResponse) {
                                                if (activity != null) {
                                                    val toast = Toast.makeText(activity, "下载成功,保存在" + response?.absolutePath, Toast.LENGTH_SHORT)
                                                    toast.show()
                                                }
                                            }
                                        }
                                    }

                                    // Saves progress for resuming when enabled, shows the error
                                    // through showMessage, dismisses loading, and reports -1 only
                                    // on opt-in.
                                    override fun onError(call: Call?, e: Exception?,id: Int) {
                                        if (activity is BaseActivity) {
                                            activity.cancelLoading()
                                        }
                                        if(breakPoint) Cacher.set("breakPoints", totalBytes)
                                        if (e != null) {
                                            if(activity!=null) showMessage(activity, e.message.toString())
                                            if (HMApp.debugMode) {
                                                e.printStackTrace()
                                            }
                                            if (!TextUtils.isEmpty(e.message)) Logger.e("" + e.message)
                                        }

                                        if (activity is BaseActivity) {
                                            activity.cancelLoading()
                                        }
                                        if(needCallBack) completionHandler(-1, null)
                                    }

                                    // Scales progress by 100 to an integer percent and reports
                                    // only changes; 0.423 and then 0.428 both map to 42, so the
                                    // second is skipped.
                                    override fun inProgress(progress:Float,total:Long,id: Int) {
                                        val progress = (progress * 100).toInt()
                                        if (progress != download_progress) {
                                            download_progress = progress
                                            completionHandler(progress, null)
                                        }
                                    }

                                }
                                , retryNum, listener)
            }catch (e:Exception){
                if(HMApp.debugMode) {
                    e.printStackTrace()
                }
                if(breakPoint) Cacher.set("breakPoints", totalBytes)
                if (!TextUtils.isEmpty(e.message)) Logger.e("" + e.message)
                if(activity is BaseActivity) activity.cancelLoading()
                if (activity != null) {
                    val toast = Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT)
                    toast.show()
                }
                if(needCallBack) completionHandler(-1, null)
            }
        }

        /**
         * Sends params as a multipart form: File values become file parts, everything else a text
         * part. A missing file aborts before any network call, with a null callback only if
         * needCallBack. Unlike go, the activity's liveness is not checked before the handler runs,
         * and the call is not registered on the activity.
         */
        inline fun <reified T : HMModel> upload(url:String, params: HashMap<String, Any> =this.params, header: HashMap<String, String> =this.header, activity: Activity?=null, needCallBack:Boolean=false, needToastMSG:Boolean=true, crossinline completionHandler: (T?) -> Unit){
            val builder = MultipartBody.Builder()
            builder.setType(MultipartBody.FORM)
            for(key in params.keys){
                var value = params[key]
                if(value is File){
                    val file = value
                    if (!file.exists()) {
                        if (needCallBack) completionHandler(null)
                        return
                    }
                    // The file part is created with a null media type.
                    builder.addFormDataPart(key,file.name,  RequestBody.create(null, file))
                }else{
                    builder.addFormDataPart(key,value.toString())
                }
            }
            val multipartBody = builder.build()
            val request = Request.Builder().url(url).post(multipartBody)
            var log = "\nheader:"
            for (key in header.keys) {
                request.addHeader(key, header[key])
                log+=key+"="+header[key]+"&"
            }
            log = log.substring(0, log.length - 1)
            request.addHeader("User-Agent",HMApp.deviceInfo.toString())

            val fullURL = getFullURL(url, params)
            var s = Date().toString().plus("\n")
                    .plus("upload")
                    .plus("\nurl:")
                    .plus(fullURL)
                    .plus(log)
            Logger.t("HMRequest").w(s)

            // Derives a client from the shared one with the companion timeouts, so the cookies and
            // SSL settings set up by init carry over.
            val call= OkHttpUtils.getmOkHttpClient().newBuilder()
                    .connectTimeout(connTimeOut,TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
                    .writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS)
                    .build()
                    .newCall(request.build())
            // enqueue runs asynchronously, so both callbacks below run on OkHttp's background
            // thread, not the caller's.
            call.enqueue(object : okhttp3.Callback { //请求加入调度
                // Network failures show no message; the handler hears of them only on opt-in.
                override fun onFailure(call: Call?, e: IOException?) {
                    if (needCallBack) {
                        completionHandler(null)
                    }
                }

                override fun onResponse(call: Call?, response: Response?) {
                    // A null response is ignored entirely.
                    if(response!=null)
                    try {
                        val string = response?.body()?.string()
                        Logger.e(string.toString())
                        Logger.t("HMRequest").w(string.toString())
                        Logger.t("HMRequest").json(string.toString())
                        val gson = Gson()
                        val model = gson.fromJson(string, T::class.java)

                        // Same validation as go. Invalid models reach the handler only on opt-in,
                        // valid ones always.
                        if (!checkResult(needToastMSG, model, activity)){
                            Logger.t("HMRequest").e("error".plus("\nurl:")
                                    .plus(fullURL)
                                    .plus(log)
                                    .plus("\n").plus(GsonUtil.instance.toJson(model)))
                            if(needCallBack){
                                completionHandler(model)
                            }
                            return
                        }
                        completionHandler(model)
                    }catch (e:Exception){
                        if(needCallBack){
                            completionHandler(null)
                        }
                    }
                }
            })
        }

        /**
         * Returns true only for an HMModel whose hm_valid is true; a null or non-HMModel response
         * returns false. On an invalid model it notifies parse, shows the message if allowed, and
         * dismisses loading on a live BaseActivity.
         */
        fun <T> checkResult(needToastMSG: Boolean, response: T, activity: Activity?):Boolean {
            var success = false
            if (response is HMModel) {
                success = response.hm_valid
                if (!success) {
                    // A BaseModel is passed to parse whole; any other HMModel passes only its
                    // message.
                    if (response is BaseModel) parse.onError(response)else parse.onError(response.hm_message)
                    if(activity != null&&!activity.isFinishing&&!activity.isDestroyed&&needToastMSG){
                        // A null hm_message is shown as an empty string.
                        showMessage(activity, response.hm_message ?: "")
                    }
                    if(activity is BaseActivity&&!activity.isFinishing&&!activity.isDestroyed)
                        activity.cancelLoading()
                }

            }
            return success
        }


    }
}
