/*
 * Lets the user write a short text moment, pick gallery images shown in an editable nine-grid, and
 * publish them. The publish button calls checkPublish, which validates the text and checks the OSS
 * token. It then compresses the selected images and hands them to uploadPhoto, which uploads them
 * one at a time by recursing after each success. Finally doPublish posts the text and the upload
 * folder name to the server. The isPublishing flag blocks repeated submits while this chain runs,
 * and each failure path clears it; a successful publish closes the screen instead.
 */
package com.ralnevan.chujian.ui.activity.moment

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import com.google.gson.Gson
import com.hm.aliyun.oss.OSSController
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.length
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.util.FileUtil
import com.hm.library.util.GsonUtil
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.lwkandroid.widget.ninegridview.NineGirdImageContainer
import com.lwkandroid.widget.ninegridview.NineGridBean
import com.lwkandroid.widget.ninegridview.NineGridView
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppPath
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.controller.UserController
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.activity.mine.MyMomentActivity
import com.ralnevan.chujian.ui.helper.GlideEngine
import com.ralnevan.chujian.ui.helper.NineGridViewHelper
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.util.CompressUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.concurrent.thread
import kotlinx.android.synthetic.main.activity_moment_publish.*
import okhttp3.Call
import okhttp3.Response
import okhttp3.ResponseBody
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * 发表瞬间
 */

class MomentPublishActivity : BaseActivity(), NineGridView.onItemClickListener {

  /**
   * Set at the start of checkPublish and cleared on failure paths; after success the activity
   * finishes, so it stays true.
   */
  var isPublishing = false
  /**
   * Compressed file paths in selection order; uploadPhoto reads them by index, using photos.size
   * as the index.
   */
  var compressList: List<String> = emptyList()

  /**
   * Picker results in grid order, so a grid position can be used directly as an index for removal.
   */
  val selectionData = ArrayList<LocalMedia>()
  /**
   * Compressed paths already uploaded; its size is both the next upload index and the progress
   * count. When it equals selectionData.size, checkPublish skips compression and upload and reuses
   * subDir.
   */
  val photos = ArrayList<String>()
  /**
   * Produces a 14-digit timestamp to the second, used as the per-publish folder name.
   */
  val format = SimpleDateFormat("yyyyMMddHHmmss")
  /**
   * Folder for the current upload round under the user's moment path; it stays empty until a
   * compression round succeeds.
   */
  var subDir = ""

  override fun setUIParams() {
    setLayoutResID(R.layout.activity_moment_publish)
    setImmersedStatusbar(true)
    setHideActionBar(false)
    setFitSystemWindows(true)
    setStatusBarDarkTheme(true)
    setStatusBarBgColor(Color.WHITE)
    setTitleStyle(Gravity.CENTER)
    setCustomerTitleColor(Color.BLACK)
    setSwipeBack(false)
    setNavigationColor(Color.WHITE)
  }

  override fun initUI() {
    setTitle("发表")
    // The title bar action is the first child of the inflated layout, and tapping it starts
    // checkPublish.
    val viewButton = layoutInflater.inflate(R.layout.v_button, null) as LinearLayout
    val btnRight = viewButton.getChildAt(0)
    btnRight.onClick {
      checkPublish()
    }

    addTitleRightView(viewButton)

    val ed_content = findViewById<EditText>(R.id.ed_content)
    ed_content.filters = UIHelper.getInputFilters()

    gridView.imageLoader = UIHelper.nineGridImageLoader
    gridView.setIsEditMode(true)
    gridView.setOnItemClickListener(this)
    // Empties and recreates the compression output directory off the main thread, so files left
    // from earlier sessions do not pile up.
    thread {
      FileUtil.deleteFiles(AppPath.COMPRESS_DIR)
      File(AppPath.COMPRESS_DIR).mkdirs()
    }
    super.initUI()
  }

  private fun refreshPhotoLayout() {
    // Entries with an empty realPath are skipped, so the grid may show fewer items than
    // selectionData holds.
    val dataList = ArrayList<NineGridBean>()
    for (localMedia in selectionData) {
      if (!TextUtils.isEmpty(localMedia.realPath)) {
        dataList.add(NineGridBean(localMedia.realPath))
      }
    }
    gridView.setDataList(dataList)
    // Counts down from 9; for example, 3 selected images give "还可以上传6张".
    tv_count.text = "共上传9张照片，还可以上传${9 - selectionData.size}张"
  }

  override fun onNineGirdAddMoreClick(dValue: Int) {
    // Opens the gallery with the current selection preselected; a non-empty result replaces the
    // whole selection.
    PictureSelector.create(this)
      .openGallery(PictureMimeType.ofImage())
      .imageEngine(GlideEngine.createGlideEngine())
      .selectionMode(PictureConfig.MULTIPLE)
      .selectionData(selectionData)
      .forResult(object : OnResultCallbackListener<LocalMedia> {
        override fun onResult(result: List<LocalMedia>?) {
          // A null or empty result leaves the current selection and the grid unchanged.
          if (result != null && result.size > 0) {
            selectionData.clear()
            for (localMedia in result) {
              if (localMedia == null) continue
              selectionData.add(localMedia)
            }
            refreshPhotoLayout()
          }
        }

        override fun onCancel() {}
      })
  }

  override fun onNineGirdItemClick(position: Int, gridBean: NineGridBean?, imageContainer: NineGirdImageContainer?) {
    // This local list shadows the photos field and only feeds the preview.
    val photos = ArrayList<String>()
    for (localMedia in selectionData) {
      if (!TextUtils.isEmpty(localMedia.realPath)) photos.add(localMedia.realPath)
    }
    NineGridViewHelper.showPreview(this, gridView, photos, position)
  }

  override fun onNineGirdItemDeleted(position: Int, gridBean: NineGridBean?, imageContainer: NineGirdImageContainer?) {
    try {
      // A position outside the list throws, and the catch below swallows it, so the count text is
      // then not updated.
      selectionData.removeAt(position)
      tv_count.text = "共上传9张照片，还可以上传${9 - selectionData.size}张"
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * 检查发布
   */
  private fun checkPublish() {
    // Ignores taps while a publish is already running.
    if (isPublishing) return
    val content = ed_content.text.toString()
    // The text must pass the library length check with bounds 1 and 100; failing it shows a hint
    // and aborts.
    if (!content.length(1, 100)) {
      showTipsWarning("请分享此时此刻的心情")
      return
    }
    isPublishing = true
    // Uploads only when images are selected and not all of them are uploaded yet. Otherwise it
    // publishes directly, passing the existing subDir if images exist or null for a text-only
    // moment.
    if (selectionData.isNotEmpty() && photos.size != selectionData.size) {
      App.instance.checkOssToken {
        // A false token check aborts and re-enables publishing.
        if (!it) {
          isPublishing = false
          return@checkOssToken
        }
        val tasks = ArrayList<String>()
        for (localMedia in selectionData) {
          tasks.add(localMedia.realPath)
        }
        CompressUtil.compress(this@MomentPublishActivity, tasks) { status, list ->
          when (status) {
            0 -> {
              showLoading("请稍候", false, false)
            }

            else -> {
              // Every task needs one output; for example, 3 inputs with only 2 results aborts the
              // publish.
              if (list == null || list.size != tasks.size) {
                cancelLoading()
                isPublishing = false
                return@compress
              }
              // Each successful compression round gets a fresh folder, so a retry never writes
              // into an earlier round's folder.
              subDir = format.format(Date())
              compressList = list
              uploadPhoto { status, url ->
                if (status == 0) {
                  doPublish(url)
                } else {
                  // Clearing photos makes the next attempt upload again from the first image.
                  photos.clear()
                  isPublishing = false
                }
              }
            }
          }
        }
      }
    } else {
      doPublish(if (selectionData.isNotEmpty()) subDir else null)
    }
  }

  /**
   * 提交
   */
  private fun doPublish(pictureUrl: String? = null) {
    val content = ed_content.text.toString()
    // pictureUrl is the folder name from uploadPhoto, and it is sent only when it is non-empty.
    val params: HashMap<String, Any> = App.instance.createParamsByTokenAndUid()
    params["content"] = content
    if (!TextUtils.isEmpty(pictureUrl)) {
      params["pictureUrl"] = pictureUrl!!
    }
    showLoading("请稍候", false, false)
    val url = HttpUrl.moment_publish
    val header = App.instance.createHeader(params)
    val activity: Activity = this
    val method = HMRequest.method
    val needToastMSG = HMRequest.baseNeedToastMSG
    val needCallBack = true
    val cache = false
    // GET sends params as a query; other methods post, as JSON when the method is POST_JSON.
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
      headerLog += key + "=" + header[key] + "&"
    }
    // Drops the trailing '&'; for example, "\nheader:a=1&" becomes "\nheader:a=1".
    headerLog = headerLog.substring(0, headerLog.length - 1)
    builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
    val fullURL = HMRequest.getFullURL(url, params)
    Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
    val call: RequestCall = builder.url(url).build()
    call.connTimeOut(HMRequest.connTimeOut)
    call.readTimeOut(HMRequest.readTimeOut)
    call.writeTimeOut(HMRequest.writeTimeOut)
    if (activity is BaseActivity) {
      if (!activity.isFinishing && !activity.isDestroyed) {
        try {
          // drop calls that already got a response before tracking the new one
          val callList = activity.hmRequstCallList
          var index = callList.size
          // Walks backwards so that removeAt never shifts entries that have not been checked yet.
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
    call.execute(object : Callback<HMModel>() {

      // Parses the body as BaseModel; any exception is logged and null is returned.
      override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
          val body: ResponseBody? = response.body()
          val json = body?.string()
          Logger.t("HMRequest").w(json.toString())
          Logger.t("HMRequest").json(json.toString())
          return Gson().fromJson(json, BaseModel::class.java)
        } catch (e: Exception) {
          Logger.e(e.message.toString())
          return null
        }
      }

      // Marks the call as answered, then tries to read the error message as a JSON model; on
      // success it is handled like a normal response.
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
          // Converts the exception into a user message, which is toasted only when needToastMSG is
          // set and the activity is still alive.
          val message = HMRequest.parse.parseError(url, e)
          if (!activity.isFinishing && !activity.isDestroyed) {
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
        // Re-enables publishing only while the activity is alive.
        if (needCallBack) {
          if (!activity.isFinishing && !activity.isDestroyed) {
            isPublishing = false
          }
        }
      }

      override fun onResponse(response: HMModel, id: Int) {
        try {
          call.setHasResponse(true)
          // When checkResult rejects the response, it is logged and still passed to handleResult,
          // which decides between closing and re-enabling.
          if (!HMRequest.checkResult(needToastMSG, response, activity)) {
            Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
            if (needCallBack) {
              handleResult(response)
            }
            return
          }
          if (cache) {
            Cacher.set(fullURL, response)
          }
          handleResult(response)
        } catch (e: Exception) {
          if (HMApp.debugMode) {
            e.printStackTrace()
          }
          if (!TextUtils.isEmpty(e.message)) {
            Logger.e("" + e.message)
          }
        }
      }

      // On hm_valid, flags the moment lists for refresh, shows the server hint and closes;
      // otherwise it allows another attempt.
      private fun handleResult(response: HMModel) {
        if (activity.isFinishing || activity.isDestroyed) return
        val model = response as BaseModel
        if (model.hm_valid) {
          notifyRefresh()
          showTipsSuccess(model.hint)
          finishWithoutAnim()
        } else {
          isPublishing = false
        }
      }
    }, 0)
  }

  private fun notifyRefresh() {
    // Static flags that the list screens can check to decide whether to reload.
    MomentFragment.needRefresh = true
    MyMomentActivity.needRefresh = true
  }

  /**
   * 上传图片到OSS
   */
  private fun uploadPhoto(callback: (Int, String?) -> Unit) {
    // Each call uploads the file at index photos.size and recurses on success. For example, 3
    // files upload at sizes 0, 1 and 2, and at 3 the else branch reports success with subDir.
    if (selectionData.isNotEmpty() && photos.size < compressList.size) {
      showLoading("图片上传中\n${photos.size}/${compressList.size}\n", false, false)
      val fileName = compressList[photos.size]
      // The object key comes from the file, the round folder and the image index.
      val objectName = OSSConfig.nameForMoment(fileName, subDir, photos.size)
      OSSController.upload(fileName, objectName, UserController.sysConfig.usrOssBucket) { status, data ->
        when (status) {
          -1 -> { //error
            // On failure, removes the partly uploaded folder and clears the cached OSS token, so
            // the next checkOssToken starts fresh, then reports -1.
            cancelLoading()
            deleteOssDir()
            showTipsWarning("图片上传失败，请稍后再试")
            if (App.instance.debugMode) runDelayed({ showTipsMessage(data.toString()) }, 3 * 1000)
            App.ossToken = null
            Logger.e(data.toString())
            callback.invoke(-1, null)
          }
          in 1..99 -> { //loading 1...99
            // Status values from 1 to 99 are treated as upload percentages shown under the count.
            showLoading("图片上传中\n${photos.size}/${selectionData.size}\n$status%", false, false)
          }
          else -> { //success
            if (!TextUtils.isEmpty(data)) {
              // Only data that begins with "success" advances to the next file.
              if (data!!.startsWith("success")) {
                // Keeps a repeated success report for the same file from counting twice.
                if (!photos.contains(fileName)) {
                  photos.add(fileName)
                }
                uploadPhoto(callback)
              }
            }
          }
        }
      }
    } else { //success
      callback.invoke(0, subDir)
    }
  }

  /**
   * 删除当前提交的图片目录
   */
  private fun deleteOssDir() {
    // Without a round folder there is nothing to delete.
    if (TextUtils.isEmpty(subDir)) return
    App.instance.checkOssToken {
      if (!it) return@checkOssToken
      // The folder path is built as the user id, then "moment", then subDir.
      val dir = "${App.instance.userInfo?.uid}/moment/$subDir"
      // The deletion result is only logged, and the caller does not wait for it.
      OSSController.delete(dir, UserController.sysConfig.usrOssBucket) { status, data ->
        Logger.e("deleteOssDir ${if (status == 0) "success" else "error"} :\n$dir ")
      }
    }
  }

}
