/*
 * Shows a bottom-anchored sheet that shares a web link to WeChat chat or timeline, or copies the
 * link to the clipboard. Construction inflates the layout, wires the three icons to onClick and
 * creates a Builder bound to this dialog. Callers set the link, texts and thumbnail through that
 * Builder, then call its show(). A chat or timeline click builds a webpage message with a JPEG
 * thumbnail shrunk toward a 32 KB cap and hands it to the API held by WXLoginController.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.hm.library.ui.resource.material.MaterialImageView
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.hm.third.login.wechat.WXLoginController
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.AppConfig
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import java.io.ByteArrayOutputStream

class ShareDialog(context: Context, themeResId: Int = R.style.ActionSheetDialogStyle) : Dialog(context, themeResId),
        View.OnClickListener {

    lateinit var builder: ShareDialog.Builder

    lateinit var layout: View

    /**
     * Byte cap for the thumbnail: 32 * 1024 = 32768 bytes; declared before init so it is set when
     * init() runs.
     */
    val IMAGE_SIZE = 32 * 1024

    init {
        init()
    }

    /**
     * Setters write straight into the dialog's fields and return the Builder so calls can be
     * chained before show().
     */
    class Builder(var context: Context, private val dialog: ShareDialog) {

        fun setUrl(url: String): Builder {
            dialog.url = url
            return this
        }

        fun setTitle(title: String): Builder {
            dialog.title = title
            return this
        }

        fun setDescription(description: String): Builder {
            dialog.description = description
            return this
        }

        fun setResId(resId: Int): Builder {
            dialog.resid = resId
            return this
        }

        fun show() {
            dialog.apply {
                setCancelable(true)
                setCanceledOnTouchOutside(true)
                show()
            }
        }

    }

    private fun init() {
        val layoutInflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        layout = layoutInflater.inflate(R.layout.v_dialog_share, null)

        addContentView(layout, WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT))

        setContentView(layout)

        window?.setGravity(Gravity.BOTTOM)

        initUI()

        builder = ShareDialog.Builder(context, this)
    }

    private fun initUI() {
        // Only these three icons get this listener, so onClick sees only their ids.
        findViewById<MaterialImageView>(R.id.iv_share_chat).setOnClickListener(this)
        findViewById<MaterialImageView>(R.id.iv_share_circle).setOnClickListener(this)
        findViewById<MaterialImageView>(R.id.iv_share_link).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Scene values follow the SDK's request constants: 0 targets a chat session, 1 the
            // timeline.
            R.id.iv_share_chat -> share(0)
            R.id.iv_share_circle -> share(1)
            R.id.iv_share_link -> {
                try {
                    val cmb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cmb.setPrimaryClip(ClipData.newPlainText("Label", url))
                    TipsToast.showTipsSuccess("复制成功")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Runs after every branch, so the sheet closes whether the share or copy succeeded or not.
        cancel()
    }

    /**
     * These defaults are assigned after the init block, so init() must not read them; Builder
     * setters overwrite them later.
     */
    var title = "让对的人相遇"

    var description = "用视频认识你"

    var url = AppConfig.url_share

    var resid = R.mipmap.img_share_default

    private fun share(scene: Int = 1) {
        val webPage = WXWebpageObject()
        webPage.webpageUrl = url
        val msg = WXMediaMessage(webPage)
        msg.title = title
        msg.description = description

        msg.thumbData = getThumbData(resid)

        val req = SendMessageToWX.Req()
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        req.scene = scene
        val api = WXLoginController.instanse?.api
        // If the controller instance or its api is null, nothing is sent and no error is shown.
        api?.sendReq(req)
    }

    private fun getThumbData(resid: Int): ByteArray {
        var options = BitmapFactory.Options();
        // Decodes at half width and half height, a quarter of the pixels, before any JPEG pass.
        options.inSampleSize = 2;
        var bitmap = BitmapFactory.decodeResource(context.resources, resid, options);

        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)  //数值越高图片质量越高  保存的图片越大
        var quality = 100
        // Quality steps 100, 90, … 20, re-encoding each time while the output exceeds 32768 bytes.
        // When quality reaches 10 the loop stops without encoding again, so the result is the
        // quality-20 output even if still over the cap.
        while (baos.toByteArray().size > IMAGE_SIZE) {
            quality -= 10
            if (quality == 10) {
                break;
            }
            baos.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        }
        // The bitmap is no longer needed once the bytes are in the stream.
        bitmap.recycle()
        val byteArray = baos.toByteArray()
        try {
            baos.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return byteArray
    }

}
