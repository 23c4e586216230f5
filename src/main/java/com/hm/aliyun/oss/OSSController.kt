/*
 * Wraps the Alibaba Cloud OSS Android SDK in a process-wide singleton that keeps one client per
 * bucket name. The call order is init (context, main-thread handler, client settings), then
 * setEndPoints (registers each valid bucket with a null client), then ready (builds the clients
 * from STS credentials on a background thread). upload, download, url, summary and delete look up
 * the bucket's client in bucketMap and fail with -1 when it is missing. Results go to a
 * completionHandler: -1 means failure, 1..99 is progress, 100 means done for transfers, and 0
 * means success for ready, summary and delete. Most results are posted to the main thread, though
 * some validation and cache paths call back directly.
 */
package com.hm.aliyun.oss

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.util.Log
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest
import com.alibaba.sdk.android.oss.model.DeleteObjectResult
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.alibaba.sdk.android.oss.model.GetObjectResult
import com.alibaba.sdk.android.oss.model.ListObjectsRequest
import com.alibaba.sdk.android.oss.model.ListObjectsResult
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

/**
 * Only a companion object is declared, so every field below is global state shared by all callers.
 */
class OSSController {
    companion object {
        /**
         * Kept for the whole process; it is passed to every OSSClient and supplies the main looper
         * in init.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var _context: Context
        /**
         * Bound to the main looper in init, so posted callbacks run on the UI thread; any use
         * before init throws UninitializedPropertyAccessException.
         */
        lateinit var handler: Handler
        /**
         * Passed to every OSSClient built in ready, so init must run before ready.
         */
        lateinit var conf: ClientConfiguration
        /**
         * Maps bucket name to its client; the value stays null from setEndPoints until ready
         * succeeds, so a null lookup means the bucket is either unregistered or not yet
         * authorised.
         */
        val bucketMap = HashMap<String, OSSClient?>()
        /**
         * Endpoint list that ready walks to build clients; it is replaced wholesale by
         * setEndPoints.
         */
        private var endPoints: List<BucketEndPoint> = ArrayList()
        /**
         * Gates logger_e only; SDK logging is switched separately in log.
         */
        private var enableLog = false
        /**
         * Last upload percentage reported, shared by every upload; a percentage equal to it is not
         * reported again, including by a later upload.
         */
        var upload_progress = -1
        /**
         * Same role as upload_progress, but for downloads.
         */
        var download_progress = -1
        /**
         * 下载路径不以"/"结尾且尚未以此后缀结尾时,会在下载路径后追加此后缀
         * 示例:
         * base_suffix = "_cache"
         *
         */
        var base_suffix = "_cache"

        /**
         * Must run first; with the defaults this gives 15000 ms connection and socket timeouts, 5
         * concurrent requests and no retries.
         */
        fun init(
            context: Context,
            connectionTimeout: Int = 15 * 1000,
            socketTimeout: Int = 15 * 1000,
            maxConcurrentRequest: Int = 5,
            maxErrorRetry: Int = 0,
            enableLog: Boolean = false
        ) {
            _context = context
            // Callbacks posted through this handler reach the UI thread, whichever SDK or worker
            // thread produced them.
            handler = Handler(_context.mainLooper)
            conf = ClientConfiguration()
            // 连接超时，默认15秒
            conf.connectionTimeout = connectionTimeout
            // Socket超时，默认15秒
            conf.socketTimeout = socketTimeout
            // 最大并发请求数，默认5个
            conf.maxConcurrentRequest = maxConcurrentRequest
            // 失败后最大重试次数，默认0次
            conf.maxErrorRetry = maxErrorRetry
            // Keeps this class's flag and the SDK's global log switch in step.
            log(enableLog)
        }

        /**
         * Replaces the registered buckets and drops any clients already built, so ready must be
         * called again afterwards; two endpoints with the same bucket collapse into one key.
         */
        fun setEndPoints(endPointList: List<BucketEndPoint>) {
            endPoints = endPointList
            bucketMap.clear()
            for (point in endPoints) {
                if (!point.valid) {
                    continue
                }
                // The !! throws if an endpoint marked valid has a null bucket.
                bucketMap[point.bucket!!] = null
            }
        }

        /**
         * Writes at error level under the tag "OSSController" whatever the message, and only while
         * enableLog is true.
         */
        fun logger_e(log: String) {
            if (!enableLog) return
            Log.e("OSSController", log)
        }

        /**
         * Calls the SDK switch only when its current state differs from the request.
         */
        fun log(isEnable: Boolean = true) {
            enableLog = isEnable
            if (isEnable && !OSSLog.isEnableLog()) {
                OSSLog.enableLog()
            } else if (!isEnable && OSSLog.isEnableLog()) {
                OSSLog.disableLog()
            }
        }

        /**
         * 获得访问授权,必须先执行一次,获得访问授权后再进行OSS存储操作
         */
        fun ready(
            accessKeyId: String,
            secretKeyId: String,
            securityToken: String,
            completionHandler: (code: Int, msg: String?) -> Unit
        ) {
            // Runs on a new thread; the handler is posted 0 with a null message once every valid
            // endpoint has a client, or -1 with the exception message if any construction throws.
            thread {
                try {
                    // Backslashes are stripped from the token, e.g. "ab\/cd" becomes "ab/cd"; the
                    // key id and secret are used unchanged.
                    val credentialProvider =
                        OSSStsTokenCredentialProvider(
                            accessKeyId, secretKeyId, securityToken.replace("\\", "")
                        )
                    // Assigning to existing keys is not a structural change to a HashMap, so this
                    // does not break the iteration. Nulling first means that if a later step
                    // throws, the buckets not yet rebuilt stay null rather than keeping old
                    // clients.
                    bucketMap.forEach { (t, _) ->
                        bucketMap[t] = null
                    }
                    // All clients share one credential provider and the conf from init; if two
                    // endpoints name the same bucket, the last one's client wins.
                    endPoints.forEach {
                        if (!it.valid) {
                            return@forEach
                        }
                        bucketMap[it.bucket!!] = OSSClient(
                            _context, it.endPoint, credentialProvider, conf
                        )
                    }
                    handler.post {
                        completionHandler(0, null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    handler.post {
                        completionHandler(-1, e.message)
                    }
                }
            }
        }

        /**
         * 上传一份文件,完成后返回线程处理中断的接口
         * @param filePath   本地文件完整路径
         * @param objectName  存储在OSS完整路径
         */
        fun upload(
            filePath: String, objectName: String, bucketName: String?,
            completionHandler: (code: Int, msg: String?) -> Unit
        ): OSSAsyncTask<PutObjectResult>? {
            // The checks run in order: bucket, object name, path, then file existence. Each posts
            // -1 with a message and returns null, so the caller gets no task to cancel.
            if (bucketName.isNullOrEmpty()) {
                handler.post {
                    completionHandler(-1, "bucketName is null")
                }
                return null
            }
            if (objectName.isEmpty()) {
                handler.post {
                    completionHandler(-1, "objectName is null")
                }
                return null
            }
            if (filePath.isEmpty()) {
                handler.post {
                    completionHandler(-1, "filePath is null ")
                }
                return null
            }
            if (!File(filePath).exists()) {
                handler.post {
                    completionHandler(-1, "file not exists:\n${filePath}")
                }
                return null
            }
            // Null here covers both an unknown bucket and ready not having finished or having
            // failed.
            val oss = bucketMap[bucketName]
            if (oss == null) {
                handler.post {
                    // Builds a diagnostic with one "name:hasClient" line per bucket, e.g.
                    // "photos:false", so the message shows which buckets are usable.
                    var map = ""
                    bucketMap.keys.forEach {
                        map = "$map$it:${bucketMap[it] != null}\n"
                    }
                    completionHandler(-1, "oss must be init：${bucketName}\nbucketMap:\n${map}")
                }
                return null
            }
            logger_e("OSSController upload:\n${(File(filePath).absolutePath)}\n${objectName}")
            val put = PutObjectRequest(bucketName, objectName, filePath)
            // The percentage is truncated, e.g. 512 of 2048 bytes gives 25; 0 of 0 gives NaN,
            // which becomes 0, so nothing is reported.
            put.progressCallback = OSSProgressCallback { request, currentSize, totalSize ->
                val p = ((currentSize.toFloat() / totalSize) * 100).toInt()
                // Progress can itself reach 100, so the handler may see 100 twice: once with a
                // null message as progress, and once with "success:<eTag>" on completion.
                if (p > 0 && p != upload_progress) {
                    upload_progress = p
                    handler.post {
                        completionHandler(p, null)
                    }
                }
                println("uploading: ${p}% \n currentSize: $currentSize totalSize: $totalSize")
            }
            // Returns the SDK task so the caller can cancel the upload; the outcome still arrives
            // through completionHandler.
            return oss.asyncPutObject(put,
                object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                    override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult) {
                        handler.post {
                            completionHandler(100, "success:" + result.eTag)
                        }
                    }

                    // Client and service messages are concatenated, so both appear when both are
                    // present.
                    override fun onFailure(
                        request: PutObjectRequest?,
                        clientException: ClientException?,
                        serviceException: ServiceException?
                    ) {
                        var msg = ""
                        // 请求异常
                        if (clientException != null) {
                            // 本地异常如网络异常等
                            msg += clientException.message
                            clientException.printStackTrace()
                        }
                        if (serviceException != null) {
                            // 服务异常
                            msg += "\nerrorCode:" + serviceException.errorCode + "\nRawMessage:" + serviceException.rawMessage
                            logger_e(msg)
                            // The service error code is reported only if it parses as an integer;
                            // any non-numeric code falls back to -1.
                            var code = -1
                            try {
                                code = serviceException.errorCode.toInt()
                            } catch (e: Exception) {

                            }
                            handler.post {
                                completionHandler(code, msg)
                            }
                        } else {
                            handler.post {
                                completionHandler(-1, msg)
                            }
                        }
                    }
                })
        }

        /**
         * 异步下载
         *
         * @param objectKey
         * @param downloadPath
         * @param bucketName
         * @param width
         * @param height
         * @param deleteExists 文件存在时是否删除已存在的文件重新下载,默认false
         * @param completionHandler
         */
        fun download(
            objectKey: String, downloadPath: String, bucketName: String?, width: Int = 0,
            height: Int = 0, deleteExists: Boolean = false,
            completionHandler: (code: Int, _result: String?) -> Unit
        ) {
            // Unlike upload, this returns nothing and does not check that the object exists; the
            // same bucket, key and path checks post -1 and stop.
            if (bucketName.isNullOrEmpty()) {
                handler.post {
                    completionHandler(-1, "bucketName is null")
                }
                return
            }
            if (objectKey.isEmpty()) {
                handler.post {
                    completionHandler(-1, "objectKey is null")
                }
                return
            }
            if (downloadPath.isEmpty()) {
                handler.post {
                    completionHandler(-1, "downloadPath is null ")
                }
                return
            }
            val oss = bucketMap[bucketName]
            if (oss == null) {
                handler.post {
                    var map = ""
                    bucketMap.keys.forEach {
                        map = "$map$it:${bucketMap[it] != null}\n"
                    }
                    completionHandler(-1, "oss must be init：${bucketName}\nbucketMap:\n${map}")
                }
                return
            }
            // The written file gets base_suffix appended, e.g. "/sdcard/a.png" becomes
            // "/sdcard/a.png_cache"; "/sdcard/x_cache" and paths ending in "/" stay as they are.
            // The success callback returns this adjusted path, not downloadPath.
            var downPath = downloadPath
            if (!downPath.endsWith("/")) {
                if (base_suffix.isNotEmpty() && !downPath.endsWith(base_suffix)) {
                    downPath += base_suffix
                }
            }
            val downFile = File(downPath)
            logger_e("OSSController download:\n${(downFile.absolutePath)}\n${objectKey}")
            try {
                // An existing file is either deleted and fetched again, or reused if it passes the
                // check below.
                if (downFile.exists()) {
                    logger_e("OSSController download:\nfile.exists")
                    if (deleteExists) {
                        downFile.delete()
                        logger_e("OSSController download:\nfile.delete")
                    } else {
                        // With no resize requested, checkMd5 starts true, so any existing file is
                        // accepted without comparison. Only resized downloads go on to the MD5
                        // name check.
                        var checkMd5 = (width == 0 && height == 0)
                        try {
                            if (!checkMd5) {
                                // 远程文件名以32位MD5开头时,与本地文件MD5比对
                                var remoteName = objectKey
                                // Only the part before the first slash is removed, e.g.
                                // "a/b/<md5>_x.jpg" leaves "b/<md5>_x.jpg". The segment compared
                                // then still holds "b/", so it is 34 characters long rather than
                                // 32 and no comparison happens.
                                val index = remoteName.indexOf("/")
                                if (index > 0) {
                                    remoteName = objectKey.substring((objectKey.indexOf("/")) + 1)
                                }
                                logger_e("OSSController download:\nremoteName:" + remoteName)
                                val arr = remoteName.split("_")
                                if (arr.size > 0) {
                                    val remoteMd5 = arr[0]
                                    // A leading segment of exactly 32 characters is taken as the
                                    // MD5; the string comparison is case-sensitive.
                                    if (remoteMd5.length == 32) {
                                        val localMd5 = Md5Util.getFileMD5(downFile)
                                        checkMd5 = localMd5 == remoteMd5
                                        logger_e("OSSController download:\ncheckMd5:\nlocal:${localMd5}\nremote${remoteMd5}")
                                    }
                                }
                            }
                            // The cache hit calls completionHandler directly on the caller's
                            // thread rather than posting it, and does not append base_suffix
                            // handling again, since downFile already has it.
                            if (checkMd5) {
                                logger_e("OSSController download:\npass")
                                completionHandler(100, downFile.absolutePath)
                                return
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            downFile.delete()
                        }
                    }
                }
                // Missing parent folders are created so FileOutputStream can open downPath later.
                downFile.parentFile?.also {
                    if (!it.exists()) {
                        it.mkdirs()
                    }
                }
            } catch (e: Exception) {
                // This failure is delivered directly, not through handler.
                completionHandler(-1, e.message)
                return
            }
            val get = GetObjectRequest(bucketName, objectKey)
            // 设置进度回调
            get.progressListener = OSSProgressCallback { request, currentSize, totalSize ->
                val p = ((currentSize.toFloat() / totalSize) * 100).toInt()
                // download_progress is shared by all downloads, like upload_progress is for
                // uploads.
                if (p > 0 && p != download_progress) {
                    download_progress = p
                    handler.post {
                        completionHandler(p, null)
                    }
                }
                println("downloading: ${p}% \n currentSize: $currentSize totalSize: $totalSize\nobjectKey:$objectKey\ndownloadPath:$downPath")
            }
            // Asks OSS image processing to resize the image to fit within w×h; a zero side is
            // still sent, e.g. "w_200,h_0".
            if (width > 0 || height > 0) {
                get.setxOssProcess("image/resize,m_lfit,w_$width,h_$height")
            }
            // 创建异步下载任务
            oss.asyncGetObject(get, object : OSSCompletedCallback<GetObjectRequest, GetObjectResult> {
                // The whole body is buffered in memory, sized by contentLength converted to Int,
                // before anything is written to disk.
                override fun onSuccess(request: GetObjectRequest?, result: GetObjectResult) {
                    val contentLength = result.contentLength.toInt()
                    // 从输入流读取字节数组
                    val bB = ByteArray(contentLength)
                    var currPart = 0
                    try {
                        // read may return fewer bytes than requested, so reading repeats until
                        // contentLength bytes have arrived.
                        while (currPart < contentLength) {
                            try {
                                currPart += result.objectContent.read(bB, currPart, contentLength - currPart)
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                                OSSLog.logInfo(e.toString())
                                handler.post {
                                    completionHandler(-1, e.toString())
                                }
                                return
                            }
                        }
                    } finally {
                        // The stream is closed whether reading succeeded or not, and close errors
                        // are ignored.
                        runCatching { result.objectContent.close() }
                    }
                    // 字节数组写入文件
                    try {
                        // Overwrites any file at downPath, then reports 100 with that path.
                        val fout = FileOutputStream(downPath)
                        fout.use { it.write(bB) }
                        handler.post {
                            completionHandler(100, downPath)
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        OSSLog.logInfo(e.toString())
                        handler.post {
                            completionHandler(-1, e.toString())
                        }
                        return
                    }
                }

                // Same error mapping as upload: the service code is used when numeric, otherwise
                // -1.
                override fun onFailure(
                    request: GetObjectRequest?,
                    clientException: ClientException?,
                    serviceException: ServiceException?
                ) {
                    var msg = ""
                    // 请求异常
                    if (clientException != null) {
                        // 本地异常如网络异常等
                        msg += clientException.message
                        clientException.printStackTrace()
                    }
                    if (serviceException != null) {
                        // 服务异常
                        msg += "\nerrorCode:" + serviceException.errorCode + "\nRawMessage:" + serviceException.rawMessage
                        logger_e(msg)
                        var code = -1
                        try {
                            code = serviceException.errorCode.toInt()
                        } catch (e: Exception) {

                        }
                        handler.post {
                            completionHandler(code, msg)
                        }
                    } else {
                        handler.post {
                            completionHandler(-1, msg)
                        }
                    }

                }
            })
        }

        /**
         * Synchronous. It returns null when input is missing or the bucket has no client, logging
         * instead of calling back. By default the signed URL expires after 1800 seconds; with
         * isConstrained false, an unsigned public URL is returned instead.
         */
        fun url(
            objectKey: String,
            bucketName: String?,
            expiredTimeInSeconds: Long = 30 * 60,
            isConstrained: Boolean = true
        ): String? {
            if (objectKey.isEmpty()) {
                logger_e("objectKey is null")
                return null
            }
            if (bucketName.isNullOrEmpty()) {
                logger_e("bucketName is null")
                return null
            }
            val oss = bucketMap[bucketName]
            if (oss == null) {
                logger_e("oss must be init")
                return null
            }
            // An exception gives "" rather than null, so callers must treat both null and empty as
            // failure, as summary does.
            return try {
                if (isConstrained) {
                    oss.presignConstrainedObjectURL(bucketName, objectKey, expiredTimeInSeconds)
                } else {
                    oss.presignPublicObjectURL(bucketName, objectKey)
                }
            } catch (e: Exception) {
                ""
            }
        }

        /**
         * 下载指定路径下所有文件
         *
         * @param prefix 指定远程路径
         * @param downloadPath 下载文件存储路径
         * @param bucketName
         * @param maxCount 最大下载数量,默认9
         * @param width 保存图片的宽
         * @param height 保存图片的高
         * @param suffix 输出文件的后缀,默认png
         */
        fun summaryDownload(
            prefix: String, downloadPath: String, bucketName: String?, maxCount: Int = 9,
            width: Int = 0, height: Int = 0, suffix: String = ".png",
            completionHandler: (
                code: Any, msg: String?, fileSet: List<String>?
            ) -> Unit
        ) {
            // This check calls back directly. autoParseUrl is false below so that fileSet holds
            // object keys, which downloadDir passes to download.
            if (downloadPath.isEmpty()) {
                logger_e("downloadPath is null")
                completionHandler(-1, "downloadPath is null", null)
                return
            }
            summary(prefix, bucketName, maxCount, false) { code, msg, fileSet ->
                if (code == 0 && fileSet != null && fileSet.isNotEmpty()) {
                    // Downloads start with an empty result list. An error, an empty listing or a
                    // null listing passes summary's code, message and list through unchanged.
                    downloadDir(
                        fileSet, ArrayList(),
                        downloadPath, bucketName, width, height, suffix
                    ) { code, msg, downloadList ->
                        completionHandler(code, msg, downloadList)
                    }
                } else {
                    completionHandler(code, msg, fileSet)
                }
            }
        }

        /**
         * 下载指定目录下图片
         * @param downloadList 当前已下载文件集合
         * @param width 输出文件宽,不输入,原图输出
         * @param height 输出文件高,不输入,原图输出
         * @param suffix 输出文件的后缀,默认png
         */
        private fun downloadDir(
            fileSet: ArrayList<String>?, downloadList: ArrayList<String>,
            downloadPath: String, bucketName: String?, width: Int = 0,
            height: Int = 0, suffix: String = ".png",
            completionHandler: (
                code: Any, msg: String?, fileSet: List<String>?
            ) -> Unit
        ) {
            // Recursive and sequential: each call downloads the first key, removes it from
            // fileSet, then calls itself. The call chain gets as deep as the number of files.
            logger_e("downloadDir: 已下${downloadList.size}/剩余${fileSet?.size}\nwidth=${width},height=${height}")
            // fileSet is empty once every key has been consumed, so 0 is reported with every local
            // path gathered.
            if (fileSet.isNullOrEmpty()) {
                completionHandler(0, null, downloadList)
            } else {
                // The local name comes from the key, e.g. "photos/cat.jpg" with width 200, height
                // 0 and suffix ".png" gives "cat_w200_h0.png". download then appends base_suffix
                // to that name.
                val img = fileSet[0]
                var name = img
                if (name.lastIndexOf("/") > 0) {
                    name = name.substring(name.lastIndexOf("/") + 1)
                }
                val i = name.lastIndexOf(".")
                if (i > 0) {
                    name = name.substring(0, i)
                }
                if (width > 0 || height > 0) {
                    name += "_w${width}_h${height}"
                }
                // An empty suffix keeps the key's own extension, e.g. ".jpg" from
                // "photos/cat.jpg".
                if (suffix.isNotEmpty()) {
                    name += suffix
                } else {
                    if (img.lastIndexOf(".") > 0) {
                        name += img.substring(img.lastIndexOf("."))
                    }
                }
                val output = "${downloadPath}/${name}"
                logger_e("${downloadPath}\n${output}")
                // deleteExists is false, so cached files are reused according to download's own
                // check.
                download(
                    img, output,
                    bucketName, width,
                    height, false
                ) { code, msg ->
                    if (code == -1) {
                        completionHandler(-1, msg, null)
                    } else if (code == 100) {
                        // Progress can also report 100, but with a null message, so this check
                        // makes only the final completion advance to the next file.
                        if (!msg.isNullOrEmpty()) {
                            // remove deletes the first entry equal to img, which is always index 0
                            // here.
                            fileSet.remove(img)
                            downloadList.add(msg)
                            downloadDir(
                                fileSet, downloadList, downloadPath, bucketName, width, height,
                                suffix
                            ) { code, msg, fileSet ->
                                completionHandler(code, msg, fileSet)
                            }
                        }
                    }
                }
            }
        }

        /**
         * 获取指定路径下的文件列表
         * @param prefix 指定远程路径
         * @param maxCount 文件摘要最大数量,默认9
         * @param autoParseUrl 默认true
         */
        fun summary(
            prefix: String, bucketName: String?, maxCount: Int = 9,
            autoParseUrl: Boolean = true, isAysnc: Boolean = true,
            completionHandler: (code: Any, msg: String?, fileSet: ArrayList<String>?) -> Unit
        ) {
            // The validation failures here call back directly rather than through handler.
            if (prefix.isEmpty()) {
                logger_e("prefix is null")
                completionHandler(-1, "prefix is null", null)
                return
            }
            if (bucketName.isNullOrEmpty()) {
                logger_e("bucketName is null")
                completionHandler(-1, "bucketName is null", null)
                return
            }
            val oss = bucketMap[bucketName]
            if (oss == null) {
                logger_e("oss must be init")
                var map = ""
                bucketMap.keys.forEach {
                    map = "$map$it:${bucketMap[it] != null}\n"
                }
                completionHandler(-1, "oss must be init：${bucketName}\nbucketMap:\n${map}", null)
                return
            }
            val request = ListObjectsRequest(bucketName)
            // 设置要list的文件夹的prefix，类似文件夹路径
            request.prefix = prefix
            // 设置最大list的文件个数
            request.maxKeys = maxCount
            // With "/" as delimiter, only objects directly under the prefix appear in
            // objectSummaries; deeper ones are grouped as common prefixes, which are not read.
            // maxKeys caps how many come back in this single request.
            request.delimiter = "/"
            // The synchronous branch blocks the calling thread on the network, yet still posts its
            // result, so the callback runs after this call returns.
            if (isAysnc) {
                oss.asyncListObjects(request,
                    object : OSSCompletedCallback<ListObjectsRequest, ListObjectsResult> {
                        override fun onSuccess(
                            request: ListObjectsRequest?, result: ListObjectsResult?
                        ) {
                            val urls: ArrayList<String> = ArrayList()
                            var msg = ""
                            if (result?.objectSummaries != null) {
                                var list = result.objectSummaries
                                if (list.size > 1) {
                                    // Keys are sorted as plain strings, so "b10" sorts before
                                    // "b2".
                                    list.sortBy {
                                        it.key
                                    }
                                }
                                for (summary in list) {
                                    msg = "$msg\n${summary.key}"
                                    // With autoParseUrl, each key becomes a presigned URL; keys
                                    // whose URL comes back null or empty are left out of the list
                                    // without any error.
                                    var url: String? = if (autoParseUrl) {
                                        url(summary.key, bucketName)
                                    } else summary.key
                                    if (url.isNullOrEmpty()) continue
                                    urls.add(url)
                                }
                            }
                            logger_e("summary:\ndir:${prefix}:\n${msg}")
                            handler.post {
                                completionHandler(0, null, urls)
                            }
                        }

                        override fun onFailure(
                            request: ListObjectsRequest?,
                            clientException: ClientException?,
                            serviceException: ServiceException?
                        ) {
                            var msg = ""
                            // 请求异常
                            if (clientException != null) {
                                // 本地异常如网络异常等
                                msg += clientException.message
                                clientException.printStackTrace()
                            }
                            if (serviceException != null) {
                                // 服务异常
                                msg += "\nerrorCode:" + serviceException.errorCode + "\nRawMessage:" + serviceException.rawMessage
                                logger_e(msg)
                                handler.post {
                                    // Here the raw string error code is passed, unlike the integer
                                    // codes used elsewhere; this is why the code parameter is
                                    // typed Any.
                                    completionHandler(serviceException.errorCode, msg, null)
                                }
                            } else {
                                handler.post {
                                    completionHandler(-1, msg, null)
                                }
                            }
                        }
                    })
            } else {
                // Any exception from the blocking call, including a network failure, is posted as
                // -1 with its message.
                try {
                    val r = oss.listObjects(request)
                    var msg = ""
                    val urls = ArrayList<String>()
                    if (r?.objectSummaries != null) {
                        var list = r.objectSummaries
                        if (list.size > 1) {
                            list.sortBy {
                                it.key
                            }
                        }
                        for (summary in list) {
                            msg = "$msg\n${summary.key}"
                            val url: String? = if (autoParseUrl) {
                                url(summary.key, bucketName)
                            } else summary.key
                            if (url.isNullOrEmpty()) continue
                            urls.add(url)
                        }
                        logger_e("summary:\ndir:${prefix}:\n${msg}")
                    }
                    handler.post {
                        completionHandler(0, null, urls)
                    }
                } catch (e: Exception) {
                    handler.post {
                        completionHandler(-1, e.message, null)
                    }
                }
            }
        }

        /**
         * 删除指定远程文件
         */
        fun delete(
            prefix: String, bucketName: String?, completionHandler: (code: Any, msg: String?) -> Unit = { _, _ -> }
        ) {
            // Deletes the single object whose key equals prefix; nothing else under that path is
            // removed. The default handler ignores the result. These checks call back directly.
            if (prefix.isEmpty()) {
                logger_e("prefix is null")
                completionHandler(-1, "prefix is null")
                return
            }
            if (bucketName.isNullOrEmpty()) {
                logger_e("bucketName is null")
                completionHandler(-1, "bucketName is null")
                return
            }
            val oss = bucketMap[bucketName]
            if (oss == null) {
                logger_e("oss must be init")
                var map = ""
                bucketMap.keys.forEach {
                    map = "$map$it:${bucketMap[it] != null}\n"
                }
                completionHandler(-1, "oss must be init：${bucketName}\nbucketMap:\n${map}")
                return
            }
            val delete = DeleteObjectRequest(bucketName, prefix)
            // Deleting is asynchronous; success posts 0 with a null message.
            oss.asyncDeleteObject(delete,
                object : OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult> {
                    override fun onSuccess(request: DeleteObjectRequest?, result: DeleteObjectResult?) {
                        handler.post {
                            completionHandler(0, null)
                        }
                    }

                    // Same error mapping as upload: a numeric service code is used as is,
                    // otherwise -1.
                    override fun onFailure(
                        request: DeleteObjectRequest?,
                        clientException: ClientException?,
                        serviceException: ServiceException?
                    ) {
                        var msg = ""
                        // 请求异常
                        if (clientException != null) {
                            // 本地异常如网络异常等
                            msg += clientException.message
                            clientException.printStackTrace()
                        }
                        if (serviceException != null) {
                            // 服务异常
                            msg += "\nerrorCode:" + serviceException.errorCode + "\nRawMessage:" + serviceException.rawMessage
                            logger_e(msg)
                            var code = -1
                            try {
                                code = serviceException.errorCode.toInt()
                            } catch (e: Exception) {

                            }
                            handler.post {
                                completionHandler(code, msg)
                            }
                        } else {
                            handler.post {
                                completionHandler(-1, msg)
                            }
                        }

                    }
                })
        }
    }
}
