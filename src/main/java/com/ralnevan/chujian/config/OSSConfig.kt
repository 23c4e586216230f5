/*
 * Maps OSS objects to local cache files and builds OSS object names for uploads. The single-image
 * methods derive a cache path from a directory, the key and an optional size tag. They answer at
 * once from an existing file, or else run checkOssToken and then OSSController.download, reporting
 * the path or null through the callback. The list methods use OSSController.summaryDownload
 * instead, and moment lists are first looked up in MomentDao, which summary_moment refills. User
 * album and moment images come from usrOssBucket and all other content from sysOssBucket, while
 * several failure paths set App.ossToken to null.
 */
package com.ralnevan.chujian.config

import android.text.TextUtils
import com.hm.aliyun.oss.OSSController
import com.hm.library.util.FileUtil
import com.hm.library.util.TextUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.app.AppConfig
import com.ralnevan.chujian.app.AppPath
import com.ralnevan.chujian.controller.UserController
import com.ralnevan.chujian.db.dao.MomentDao
import com.ralnevan.chujian.db.model.MomentLocalData
import java.io.File
import java.text.SimpleDateFormat

object OSSConfig {
    /**
     * Shared by every headUrl call rather than kept per request: it is set before the one retry
     * and cleared only on a successful download, so a failure that arrives while it is already
     * true gives null without another attempt.
     */
    private var isRetry = false

    /**
     * Calls back with null for a missing or zero uid, an empty album, a failed token check or a
     * repeated failure; otherwise with the local file path.
     */
    fun headUrl(uid: Int?, album: String?, width: Int = 0, height: Int = 0, callback: (filePath: String?) -> Unit) {

        if (uid == 0 || uid == null) {
            callback(null)
            return
        }

        if (TextUtil.isEmpty(album)) {
            callback(null)
            return
        }

        var filepath = "${AppPath.HEAD_DIR}/${uid}_album_$album"
        // A width with no height yields a square thumbnail: width 200 with height 0 gives _height
        // 200.
        val _height = if (width > 0 && height == 0) width else height
        // With uid 7, album "abc", width 200 and height 0 the path becomes
        // HEAD_DIR/7_album_abc_w200_h200.png plus file_Cache_Suffix; with both sizes 0 the size
        // tag is left out, so each requested size is cached as its own file.
        if (width > 0 || _height > 0) {
            filepath = "${filepath}_w${width}_h${_height}"
        }
        filepath = "$filepath.png${AppConfig.file_Cache_Suffix}"
        val f = File(filepath)
        // An existing file is returned as is, with no comparison against the remote object.
        if (f.exists()) {
            callback(filepath)
        } else {
            App.getInstance().checkOssToken { tokenSuc ->
                if (tokenSuc) {
                    // The remote key is uid/album/album.png in the user bucket, and the same width
                    // and _height that form the size tag in the local name are passed to the
                    // download.
                    OSSController.download(
                        "${uid}/album/$album.png",
                        filepath,
                        UserController.sysConfig.usrOssBucket,
                        width,
                        _height
                    ) { code, msg ->
                        if (code == -1) {
                            Logger.e(msg.toString())
                            if (!TextUtils.isEmpty(msg)) {
                                // Only these two message prefixes set the token to null; other
                                // failures keep it for the retry.
                                if (msg!!.startsWith("unexpected end of stream on Connection")
                                    || msg.startsWith("Write error: ")
                                ) {
                                    App.ossToken = null
                                }
                            }
                            // 只重试一次
                            if (!isRetry) {
                                isRetry = true
                                // The retry answers the callback in place of this attempt.
                                headUrl(uid, album, width, height, callback)
                            } else {
                                callback(null)
                            }
                        } else if (code == 100) {
                            // Success needs code 100 and a non-empty message; only then is isRetry
                            // cleared and the path returned.
                            if (!TextUtil.isEmpty(msg)) {
                                isRetry = false
                                callback(filepath)
                            }
                        }
                    }
                } else {
                    callback(null)
                }
            }
        }
    }

    /**
     * Same flow as headUrl, but under BANNER_DIR and the banner/ prefix of the system bucket, and
     * with no retry: a -1 result calls back null at once.
     */
    fun bannerUrl(url: String?, width: Int = 0, height: Int = 0, callback: (filePath: String?) -> Unit) {

        if (TextUtil.isEmpty(url)) {
            callback(null)
            return
        }

        var filepath = "${AppPath.BANNER_DIR}/$url"
        val _height = if (width > 0 && height == 0) width else height
        if (width > 0 || _height > 0) {
            filepath = "${filepath}_w${width}_h${_height}"
        }
        filepath = "$filepath.png${AppConfig.file_Cache_Suffix}"
        val f = File(filepath)
        if (f.exists()) {
            callback(filepath)
        } else {
            val uri = "banner/$url.png"
            App.getInstance().checkOssToken { tokenSuc ->
                if (tokenSuc) {
                    OSSController.download(
                        uri,
                        filepath,
                        UserController.sysConfig.sysOssBucket,
                        width,
                        _height
                    ) { code, msg ->
                        if (code == -1) {
                            Logger.e(msg.toString())
                            if (!TextUtils.isEmpty(msg)) {
                                // Unlike headUrl, only the end-of-stream message sets the token to
                                // null here.
                                if (msg!!.startsWith("unexpected end of stream on Connection")) {
                                    App.ossToken = null
                                }
                            }
                            callback(null)
                        } else if (code == 100) {
                            if (!TextUtil.isEmpty(msg)) {
                                callback(filepath)
                            }
                        }
                    }
                } else {
                    callback(null)
                }
            }
        }
    }

    val format = SimpleDateFormat("yyyyMMddHHmmss")

    /**
     * 充值页 url
     *
     * @param url 充值图片的url
     */
    fun recharge_url(url: String?, width: Int = 0, height: Int = 0, callback: (filePath: String?) -> Unit) {
        if (TextUtil.isEmpty(url)) {
            callback(null)
            return
        }

        // Same path rule as headUrl, under RECHARGE_DIR with url as the key; a url containing
        // slashes gives nested names under that directory.
        var filepath = "${AppPath.RECHARGE_DIR}/$url"
        val _height = if (width > 0 && height == 0) width else height
        if (width > 0 || _height > 0) {
            filepath = "${filepath}_w${width}_h${_height}"
        }
        filepath = "$filepath.png${AppConfig.file_Cache_Suffix}"

        val f = File(filepath)
        // An existing file is checked against an MD5 carried in the url: the part after the first
        // slash is split on underscores, and if the first piece has 32 characters it must equal
        // the file's MD5. If that piece has another length, the file is reused without a check.
        if (f.exists()) {
            //文件存在，但文件有更新
            var md5 = true
            var md5Str: String = url!!
            val index = url.indexOf("/")
            // Only the first slash counts, and only if it is past position 0: "a/b/<md5>_x" leaves
            // "b/<md5>" as the first piece, 34 characters long, so the check is skipped.
            if (index > 0) {
                md5Str = url.substring(index + 1)
            }

            val md5Arr = md5Str.split("_")
            if (md5Arr.size > 0 && md5Arr[0].length == 32) {
                md5 = FileUtil.getFileMD5(f) == md5Arr[0]
            }

            if (md5) {
                callback(filepath)
                return
            } else {
                // A mismatched file is deleted before the download, so the stale copy no longer
                // answers this call or later ones.
                f.delete()
            }
        }

        // The remote key is recharge/url.png in the system bucket; the size tag appears only in
        // the local name, not in the key.
        val uri = "recharge/$url.png"
        App.getInstance().checkOssToken { tokenSuc ->
            if (tokenSuc) {
                OSSController.download(
                    uri,
                    filepath,
                    UserController.sysConfig.sysOssBucket,
                    width,
                    _height
                ) { code, msg ->
                    if (code == -1) {
                        Logger.e(msg.toString())
                        if (!TextUtils.isEmpty(msg)) {
                            if (msg!!.startsWith("unexpected end of stream on Connection")) {
                                App.ossToken = null
                            }
                        }
                        callback(null)
                    } else if (code == 100) {
                        if (!TextUtil.isEmpty(msg)) {
                            callback(filepath)
                        }
                    }
                }
            } else {
                callback(null)
            }
        }
    }

    /**
     *  首页的图片
     */
    fun images_url(url: String?, width: Int = 0, height: Int = 0, callback: (filePath: String?) -> Unit) {
        if (TextUtil.isEmpty(url)) {
            callback(null)
            return
        }

        var filepath = "${AppPath.IMAGES_DIR}/$url"
        val _height = if (width > 0 && height == 0) width else height
        if (width > 0 || _height > 0) {
            filepath = "${filepath}_w${width}_h${_height}"
        }
        filepath = "$filepath.png${AppConfig.file_Cache_Suffix}"
        val f = File(filepath)
        if (f.exists()) {
            //文件存在，但文件有更新
            var md5 = true
            var md5Str: String = url!!
            val index = url.indexOf("/")
            if (index > 0) {
                md5Str = url.substring(index + 1)
            }

            val md5Arr = md5Str.split("_")
            if (md5Arr.size > 0 && md5Arr[0].length == 32) {
                md5 = FileUtil.getFileMD5(f) == md5Arr[0]
            }

            if (md5) {
                callback(filepath)
                return
            } else {
                f.delete()
            }
        }
        val uri = "images/$url.png"
        App.getInstance().checkOssToken { tokenSuc ->
            if (tokenSuc) {
                OSSController.download(
                    uri,
                    filepath,
                    UserController.sysConfig.sysOssBucket,
                    width,
                    _height
                ) { code, msg ->
                    if (code == -1) {
                        Logger.e(msg.toString())
                        if (!TextUtils.isEmpty(msg)) {
                            if (msg!!.startsWith("unexpected end of stream on Connection")) {
                                App.ossToken = null
                            }
                        }
                        callback(null)
                    } else if (code == 100) {
                        if (!TextUtil.isEmpty(msg)) {
                            callback(filepath)
                        }
                    }
                }
            } else {
                callback(null)
            }
        }
    }

    /**
     * Same as recharge_url, with the MALL_DIR cache and the mall/ key prefix.
     */
    fun mall_url(url: String?, width: Int = 0, height: Int = 0, callback: (filePath: String?) -> Unit) {
        if (TextUtil.isEmpty(url)) {
            callback(null)
            return
        }

        var filepath = "${AppPath.MALL_DIR}/$url"
        val _height = if (width > 0 && height == 0) width else height
        if (width > 0 || _height > 0) {
            filepath = "${filepath}_w${width}_h${_height}"
        }
        filepath = "$filepath.png${AppConfig.file_Cache_Suffix}"
        val f = File(filepath)
        if (f.exists()) {
            //文件存在，但文件有更新
            var md5 = true
            var md5Str: String = url!!
            val index = url.indexOf("/")
            if (index > 0) {
                md5Str = url.substring(index + 1)
            }

            val md5Arr = md5Str.split("_")
            if (md5Arr.size > 0 && md5Arr[0].length == 32) {
                md5 = FileUtil.getFileMD5(f) == md5Arr[0]
            }

            if (md5) {
                callback(filepath)
                return
            } else {
                f.delete()
            }
        }
        val uri = "mall/$url.png"
        App.getInstance().checkOssToken { tokenSuc ->
            if (tokenSuc) {
                OSSController.download(
                    uri,
                    filepath,
                    UserController.sysConfig.sysOssBucket,
                    width,
                    _height
                ) { code, msg ->
                    if (code == -1) {
                        Logger.e(msg.toString())
                        if (!TextUtils.isEmpty(msg)) {
                            if (msg!!.startsWith("unexpected end of stream on Connection")) {
                                App.ossToken = null
                            }
                        }
                        callback(null)
                    } else if (code == 100) {
                        if (!TextUtil.isEmpty(msg)) {
                            callback(filepath)
                        }
                    }
                }
            } else {
                callback(null)
            }
        }
    }

    /**
     * Returns MOMENT_DIR/mid in every case. With hasChild true the directory is created if
     * missing; with false the path is deleted, which File.delete does for a directory only when it
     * is empty. Exceptions are printed and do not stop the return.
     */
    fun cache_moment_dir(mid: Int, hasChild: Boolean = true): String {
        val path = AppPath.MOMENT_DIR + "/" + mid
        try {
            if (hasChild) {
                if (!File(path).exists()) {
                    File(path).mkdirs()
                }
            } else {
                File(path).delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return path
    }

    /**
     * Gives "" for an empty pictureUrl, else uid/moment/pictureUrl with a trailing slash: uid 5
     * and "p1" give "5/moment/p1/".
     */
    fun url_moment(uid: Int, pictureUrl: String?): String {
        if (TextUtils.isEmpty(pictureUrl)) {
            return ""
        }
        return "$uid/moment/$pictureUrl" + "/"
    }

    /**
     * Fans out one headUrl call per entry and gathers the results by index; a null or empty list
     * reports null.
     */
    fun album_list_photos(
        uid: Int,
        photoUrl: ArrayList<String>?,
        width: Int = 0,
        height: Int = 0,
        callback: (list: ArrayList<String>?) -> Unit
    ) {
        if (photoUrl == null || photoUrl.size == 0) {
            callback(null)
            return
        }

        // Keys are list indices, so callbacks that finish out of order still land in input order,
        // and the map reaches photoUrl.size only once every entry has reported, which is when the
        // list is built.
        val filesMap = HashMap<Int, String?>()
        for ((p, item) in photoUrl.withIndex()) {
            headUrl(uid, item, width, height) {
                filesMap[p] = it
                if (filesMap.size == photoUrl.size) {
                    _album_list_photos(filesMap, callback)
                }
            }
        }
    }

    fun _album_list_photos(
        filesMap: HashMap<Int, String?>,
        callback: (list: ArrayList<String>?) -> Unit
    ) {
        // Walks indices 0 until size and skips null, empty or missing paths, so failed photos
        // shrink the result instead of leaving gaps: path, null, path gives a two-item list.
        val list = ArrayList<String>()
        for (i in 0 until filesMap.size) {
            try {
                if (!TextUtils.isEmpty(filesMap[i]) && File(filesMap[i]!!).exists()) {
                    list.add(filesMap[i]!!)
                }
            } catch (e: Exception) {
            }
        }
        callback(list)
    }

    /**
     * 获取动态图片的本地缓存列表
     *
     * @param moment_id 动态id
     * @param pictureUrl 图片url
     * @param cachePath 缓存路径
     */
    fun moment_list_photos(
        moment_id: Int,
        pictureUrl: String?,
        cachePath: String,
        width: Int = 0,
        height: Int = 0,
        callback: (filePaths: List<String>?) -> Unit
    ) {

        if (TextUtils.isEmpty(pictureUrl)) {
            callback(null)
            return
        }

        //先查询有没有已缓存的小图
        if (moment_id > 0) {
            // Only a positive moment_id is looked up; 0 or negative ids go straight to the
            // download.
            var paths: List<String>? = null

            val momentLocalData: MomentLocalData? = MomentDao.getInstance().find(moment_id)
            if (momentLocalData != null) {
                paths = momentLocalData._Photo_list_thumbnail()
            }

            // The stored list is used only if every path in it still exists; one missing file
            // makes the whole set download again, and an empty stored list passes the check.
            if (paths != null) {
                var isResult = true
                paths.forEach {
                    if (!File(it).exists()) {
                        isResult = false
                    }
                }

                if (isResult) {
                    callback(paths)
                    return
                }
            }
        }

        // The height default matches the single-image methods, so width 120 with height 0 asks for
        // 120 by 120; at most 9 files are fetched, with the png cache suffix.
        Logger.e("moment_list_photos:$moment_id\n oss summary")

        //转码缓存小图，再返回回调
        summary_moment(
            moment_id,
            pictureUrl,
            cachePath, width,
            if (width > 0 && height == 0) width else height,
            9,
            ".png${AppConfig.file_Cache_Suffix}",
            callback
        )
    }

    /**
     * 下载小图，本地缓存
     *
     * @param moment_id 内容id
     * @param url ossUrl链接
     * @param cachePath 缓存本地路径
     * @param width 缩略的宽
     * @param height 缩略的高
     * @param maxCount 最大数量
     * @param suffix 后缀，要转换的图片后缀
     */
    fun summary_moment(
        moment_id: Int, url: String?, cachePath: String, width: Int = 0, height: Int = 0,
        maxCount: Int = 9, suffix: String = ".png${AppConfig.file_Cache_Suffix}",
        callback: (list: List<String>?) -> Unit
    ) {
        // An empty url or a failed token check reports null.
        if (TextUtils.isEmpty(url)) {
            callback(null)
            return
        }

        App.getInstance().checkOssToken { tokenSuc ->
            if (tokenSuc) {
                OSSController.summaryDownload(
                    url!!,
                    cachePath,
                    UserController.sysConfig.usrOssBucket,
                    maxCount,
                    width,
                    height,
                    suffix
                ) { errCode, errMsg, filePaths ->

                    if (errCode == AppCode.OSS_InvalidAccessKeyId) {
                        // An invalid access key sets App.ossToken to null and repeats the whole
                        // call with the same arguments.
                        Logger.e("ossToken过期")
                        App.ossToken = null
                        summary_moment(
                            moment_id,
                            url,
                            cachePath,
                            width,
                            height,
                            maxCount,
                            suffix,
                            callback
                        )
                    } else if (errCode == 0) {
                        // A null list becomes empty, and the paths are stored comma-joined under
                        // moment_id, even when it is 0, so moment_list_photos can answer from
                        // MomentDao next time; an empty result is stored as an empty string.
                        var list = if (filePaths == null) ArrayList() else filePaths
                        val momentLocalData = MomentLocalData(moment_id, list.joinToString(","))
                        MomentDao.getInstance().createOrUpdate(momentLocalData)
                        callback(list)
                    } else {
                        // Any other error code reports null, with no retry.
                        callback(null)
                    }
                }
            } else {
                callback(null)
            }
        }
    }

    /**
     * 获取礼物列表
     */
    fun gift_list(callback: (list: List<String>?) -> Unit) {
        // Each list wrapper passes summary_resource a folder prefix ending in "/" and its own
        // cache directory.
        summary_resource("gift/", AppPath.GIFT_DIR, callback)
    }

    /**
     * 获取充值列表
     */
    fun recharge_list(callback: (list: List<String>?) -> Unit) {
        summary_resource("recharge/", AppPath.RECHARGE_DIR, callback)
    }

    /**
     * 获取表情列表
     */
    fun emotion_list(callback: (list: List<String>?) -> Unit) {
        summary_resource("emotion/", AppPath.EMOTION_DIR, callback)
    }

    /**
     * 美颜列表
     */
    fun beauty_list(callback: (list: List<String>?) -> Unit) {
        summary_resource("beauty/", AppPath.BEAUTY_DIR, callback)
    }

    /**
     * 音乐列表
     */
    fun music_list(callback: (list: List<String>?) -> Unit) {
        summary_resource("music/", AppPath.MUSIC_DIR, callback)
    }

    /*
     首页弹窗 列表
    * */

    fun popWind_list(callback: (list: List<String>?) -> Unit) {
        // Shares IMAGES_DIR and the images/ prefix with images_url, so both read the same cache
        // directory.
        summary_resource("images/", AppPath.IMAGES_DIR, callback)
    }


    /**
     * 获取配量列表的文件
     *
     * @param url 以“/”结尾
     */
    fun summary_resource(url: String?, cachePath: String, callback: (list: List<String>?) -> Unit) {
        // An empty url reports null.
        if (TextUtils.isEmpty(url)) {
            callback(null)
            return
        }

        App.getInstance().checkOssToken { tokenSuc ->
            if (tokenSuc) {
                // Fetches up to 999 objects from the system bucket; the empty suffix asks for no
                // extra file suffix, unlike summary_moment, and width and height keep their
                // defaults.
                OSSController.summaryDownload(
                    url!!,
                    cachePath,
                    UserController.sysConfig.sysOssBucket,
                    999,
                    suffix = ""
                ) { errCode, errMsg, filePaths ->
                    if (errCode == AppCode.OSS_InvalidAccessKeyId) {
                        Logger.e("ossToken过期")
                        App.ossToken = null
                        // Same invalid-key handling as summary_moment: App.ossToken is set to null
                        // and the call is repeated with the same arguments.
                        summary_resource(url, cachePath, callback)
                    } else if (errCode == 0) {
                        // A null list becomes empty, so success always reports a non-null list.
                        callback(filePaths ?: arrayListOf())
                    } else {
                        callback(null)
                    }
                }
            } else {
                callback(null)
            }
        }
    }

    /**
     * Gives uid/album/<md5>.png, with the MD5 taken from the file.
     */
    fun nameForAlbum(filePath: String?): String {
        val objectName = objectName("album", filePath)
        Logger.e("nameForAlbum:\n" + objectName)
        return objectName
    }

    /**
     * The index goes before the MD5: uid 42, subDir "m1" and index 3 give
     * 42/moment/m1/3_<md5>.png.
     */
    fun nameForMoment(filePath: String?, subDir: String, index: Int): String {
        val objectName =
            objectName("moment/${subDir}", filePath, "${index}_")
        Logger.e("nameForMoment:\n" + objectName)
        return objectName
    }

    fun nameForFeedback(filePath: String?, subDir: String): String {
        val objectName = objectName("feedback/${subDir}", filePath)
        Logger.e("nameForFeedback:\n" + objectName)
        return objectName
    }

    /**
     * A non-empty md5Name replaces the computed hash, giving uid/auth/md5Name.png; an empty one
     * falls back to the file's MD5.
     */
    fun nameForAuth(filePath: String?, md5Name: String?): String {
        val objectName = objectName("auth", filePath, md5Name = md5Name)
        Logger.e("nameForAuth:\n" + objectName)
        return objectName
    }

    /**
     * With ignoreUid the uid stays "", so the name starts with a slash: /banner/<md5>.png.
     */
    fun nameForBanner(filePath: String?): String {
        val objectName = objectName("banner", filePath, ignoreUid = true)
        Logger.e("nameForBanner:\n" + objectName)
        return objectName
    }

    /**
     * datetime is used as the name, giving uid/videoSnap/ssid/datetime.png, and the file is not
     * hashed.
     */
    fun nameForVideoSnap(filePath: String?, ssid: String, datetime: String): String {
        val objectName = objectName("videoSnap/${ssid}", filePath, md5Name = datetime)
        Logger.e("nameForVideoSnap:\n" + objectName)
        return objectName
    }

    /**
     * 拼接OssObjectName
     *
     * @param type 文件类型 OSS文件夹名称   "album",
     * @param filePath 图片原路径
     * @param md5Suffix 拼在md5名称前面的前缀
     * @param md5Name 知道md5，就不用直接算md5
     * @param suffix 后缀
     * @param ignoreUid 是否忽略UID 如Banner
     */
    private fun objectName(
        type: String,
        filePath: String?,
        md5Suffix: String = "",
        md5Name: String? = null,
        suffix: String = "png",
        ignoreUid: Boolean = false
    ): String {
        // Returns "" when no user uid is available (unless ignoreUid is set), when filePath is
        // empty or when the file does not exist, so callers get an empty name rather than an
        // exception.
        var uid: String? = ""
        if (!ignoreUid) {
            uid = App.getInstance().userInfo?.uid?.toString()
            if (TextUtils.isEmpty(uid)) {
                return ""
            }
        }

        val filepathIsEmpty = TextUtil.isEmpty(filePath)
        if (filepathIsEmpty) {
            return ""
        }
        val file = File(filePath!!)
        if (!file.exists()) {
            return ""
        }

        // md5Suffix is applied only to a computed MD5 and is dropped when md5Name is set; suffix
        // keeps its png default, since none of the name methods above pass one.
        return "$uid/$type" + "/${if (TextUtils.isEmpty(md5Name)) "${md5Suffix}${FileUtil.getFileMD5(file)}" else md5Name}.${suffix}"
    }
}
