/*
 * Shared UI helpers for one app: a random pick from a fixed color palette, pixel sizes read once
 * from dimension resources, preset Glide transforms, emoji-blocking input filters, checks on phone
 * and code fields, and conversion of bracketed sticker text to HTML. All the size fields read
 * App.instance when the object first initializes, so the application instance must exist before
 * any member is touched. The Glide option fields are built from those sizes, and the nine-grid
 * loader reuses roundCorners_10. Previews chain parseToPhotoViewInfo and computeBoundsBackward
 * before starting, and parse2HtmlSpanned feeds parse2HtmlString's output to Html.fromHtml.
 */
package com.ralnevan.chujian.ui.helper

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.text.Html
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.hm.library.expansion.length
import com.hm.library.expansion.showSoftInput
import com.hm.library.expansion.then
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.lwkandroid.widget.ninegridview.INineGridImageLoader
import com.previewlibrary.GPreviewBuilder
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.db.model.ContentLocalData
import com.ralnevan.chujian.ui.bean.PhotoViewInfo
import com.ralnevan.chujian.ui.activity.welcome.LogoActivity
import com.ralnevan.chujian.ui.activity.welcome.showEnvDialog
import java.util.Random
import java.util.regex.Pattern
import jp.wasabeef.glide.transformations.BlurTransformation

object UIHelper {
    /** 环境切换 (debug builds): the sheet of LogoActivityEnvDialog.kt. */
    suspend fun showEnvironmentDialog(activity: LogoActivity) = activity.showEnvDialog(activity.window.decorView)
    /**
     * Fixed palette of 17 colors that getRandomColor draws from; any color added here joins the
     * draw.
     */
    val colorful_array: ArrayList<Int> = arrayListOf(
        Color.parseColor("#F7B8B8"),
        Color.parseColor("#F4D1B8"),
        Color.parseColor("#DBCA59"),
        Color.parseColor("#C1F994"),
        Color.parseColor("#97F2E0"),
        Color.parseColor("#57C995"),
        Color.parseColor("#51CAC3"),
        Color.parseColor("#83DCEF"),
        Color.parseColor("#FB9292"),
        Color.parseColor("#8E79E5"),
        Color.parseColor("#CF77F0"),
        Color.parseColor("#DF6CCB"),
        Color.parseColor("#F953A9"),
        Color.parseColor("#FC612B"),
        Color.parseColor("#9A16F7"),
        Color.parseColor("#FF28C5"),
        Color.parseColor("#5DE8D3")
    )
    /**
     * One Random shared by every call, instead of a new generator per pick.
     */
    private val random = Random()

    /**
     * Computed on every read, so two reads can return different colors; the JvmName keeps this
     * getter from clashing on the JVM with getRandomColor() below.
     */
    @get:JvmName("randomColorProperty") val randomColor: Int get() = getRandomColor()
    fun getRandomColor(): Int {
        val cNum = colorful_array.size
        // nextInt(cNum) returns 0 to cNum - 1, which is 0 to 16 for the 17 colors. An empty
        // palette would make nextInt throw.
        return colorful_array[random.nextInt(cNum)]
    }


    /**
     * getDimension returns pixels as a float, and toInt truncates it; a dimension that resolves to
     * 2.625 px becomes 2.
     */
    val value_dp_1 = App.instance.resources.getDimension(R.dimen.dp_1).toInt()
    val value_dp_2 = App.instance.resources.getDimension(R.dimen.dp_2).toInt()
    val value_dp_3 = App.instance.resources.getDimension(R.dimen.dp_3).toInt()
    val value_dp_4 = App.instance.resources.getDimension(R.dimen.dp_4).toInt()
    val value_dp_5 = App.instance.resources.getDimension(R.dimen.dp_5).toInt()
    val value_dp_7 = App.instance.resources.getDimension(R.dimen.dp_7).toInt()
    val value_dp_10 = App.instance.resources.getDimension(R.dimen.dp_10).toInt()
    val value_dp_13 = App.instance.resources.getDimension(R.dimen.dp_13).toInt()
    val value_dp_15 = App.instance.resources.getDimension(R.dimen.dp_15).toInt()
    val value_dp_27 = App.instance.resources.getDimension(R.dimen.dp_27).toInt()
    /**
     * Reads the same dp_120 resource as value_dp_120 below.
     */
    val value_head_list = App.instance.resources.getDimension(R.dimen.dp_120).toInt()


    val value_dp_165 = App.instance.resources.getDimension(R.dimen.dp_165).toInt()
    val value_dp_102 = App.instance.resources.getDimension(R.dimen.dp_102).toInt()
    val value_dp_120 = App.instance.resources.getDimension(R.dimen.dp_120).toInt()

    val value_dp_35 = App.instance.resources.getDimension(R.dimen.dp_35).toInt()
    // Getter forms used by VoiceRoomActivity.
    @JvmName("getValueDp1Fn") fun getValue_dp_1() = value_dp_1
    @JvmName("getValueDp13Fn") fun getValue_dp_13() = value_dp_13
    @JvmName("getValueDp35Fn") fun getValue_dp_35() = value_dp_35
    val value_dp_37 = App.instance.resources.getDimension(R.dimen.dp_37).toInt()
    val value_dp_40 = App.instance.resources.getDimension(R.dimen.dp_40).toInt()
    val value_dp_48 = App.instance.resources.getDimension(R.dimen.dp_48).toInt()
    val value_dp_50 = App.instance.resources.getDimension(R.dimen.dp_50).toInt()
    val value_dp_52 = App.instance.resources.getDimension(R.dimen.dp_52).toInt()

    val value_dp_80 = App.instance.resources.getDimension(R.dimen.dp_80).toInt()

    val value_dp_360 = App.instance.resources.getDimension(R.dimen.dp_360).toInt()

    /**
     * 圆角图片option
     */
    val roundCorners_10: RequestOptions = RequestOptions().transform(
            CenterCrop(),
            RoundedCorners(value_dp_10)
    )


    /**
     * 圆角图片option
     */
    val roundCorners_7: RequestOptions = RequestOptions().transform(
            CenterCrop(),
            RoundedCorners(value_dp_7)
    )

    /**
     * 圆角图片option
     */
    val roundCorners_5: RequestOptions = RequestOptions().transform(
            CenterCrop(),
            RoundedCorners(value_dp_5)
    )

    /**
     * 只有左侧(左上、左下)圆角图片
     */
    val photo_roundCorners_left_10: RequestOptions = RequestOptions().transform(
            CenterCrop(),
            GranularRoundedCorners(value_dp_10.toFloat(), 0f, 0f, value_dp_10.toFloat())
    )

    /**
     * 只有右侧(右上、右下)圆角图片
     */
    val photo_roundCorners_right_10: RequestOptions = RequestOptions().transform(
            CenterCrop(),
            GranularRoundedCorners(0f, value_dp_10.toFloat(), value_dp_10.toFloat(), 0f)
    )

    /**
     * 高斯模糊圆角图片option
     */
    val photo_blur_roundCorners: RequestOptions = RequestOptions().transform(
            CenterCrop(),
            BlurTransformation(3, 3),
            RoundedCorners(value_dp_2)
    )

    /**
     * 高斯模糊(半径25)圆角图片option
     */
    val photo_blur25_roundCorners: RequestOptions = RequestOptions().transform(
            CenterCrop(),
            BlurTransformation(25, 5),
            RoundedCorners(value_dp_2)
    )


    /**
     * 九宫格图片加载器
     */
    val nineGridImageLoader: INineGridImageLoader = object : INineGridImageLoader {
        // Nothing happens when the context or the view is null. Any exception thrown while
        // building the request is caught and ignored.
        override fun displayNineGridImage(context: Context?, url: String?, imageView: ImageView?) {
            if (context != null && imageView != null) {
                try {
                    // DiskCacheStrategy.ALL caches both the source and the transformed image, so
                    // another view loading the same URL can reuse the rounded result.
                    Glide.with(context).load(url)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .dontAnimate()
                            .skipMemoryCache(false)
                            .apply(roundCorners_10)
                            .into(imageView)
                } catch (e: Exception) {

                }
            }
        }

        override fun displayNineGridImage(
                context: Context?,
                url: String?,
                imageView: ImageView?,
                width: Int,
                height: Int
        ) {
            if (context != null && imageView != null) {
                try {
                    // Same request as the three-argument form, except that override(width, height)
                    // sets the decode size instead of using the view's measured size.
                    Glide.with(context).load(url)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .apply(roundCorners_10)
                            .dontAnimate()
                            .skipMemoryCache(false)
                            .override(width, height)
                            .into(imageView)
                } catch (e: Exception) {

                }
            }
        }
    }

    /**
     * 文本输入限制
     */
    @JvmName("getInputFiltersFn") fun getInputFilters(): Array<InputFilter> = inputFilters
    /**
     * Android runs these filters in array order. Returning "" drops the whole insertion, and
     * returning null keeps it as typed.
     */
    val inputFilters: Array<InputFilter> = arrayOf(
            object : InputFilter {

                // Covers surrogate pairs from U+1F000 to U+1F7FF, plus the BMP block U+2600 to
                // U+27FF.
                var emoji: Pattern = Pattern.compile(
                        "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]"
                        , Pattern.UNICODE_CASE or Pattern.CASE_INSENSITIVE
                )

                override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
                    val matcher = emoji.matcher(source)
                    // The search covers the whole source, not only start..end. One match rejects
                    // everything inserted, so pasting "hi" followed by an emoji inserts nothing.
                    if (matcher.find()) {
                        TipsToast.show("不支持输入该表情")
                        return ""
                    }
                    return null
                }
            },
            InputFilter { source, start, end, _, _, _ ->
                for (i in start until end) {
                    // Checks one UTF-16 unit at a time, so every character outside the BMP is
                    // refused through its SURROGATE halves. BMP symbols of type OTHER_SYMBOL, such
                    // as ©, are refused too.
                    val type = Character.getType(source[i]).toByte()
                    if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                        TipsToast.show("不支持输入该表情")
                        return@InputFilter ""
                    }
                }
                null
            }
    )

    /**
     * Only the length and the first character are checked. Any 11-character text that begins with
     * "1" passes, and its other characters are not checked to be digits.
     */
    fun checkPhone(context: Context, editText: EditText) = if (editText.text.length == 11 && editText.text.startsWith("1")) {
        true
    } else {
        TipsToast.showTipsWarning("请输入正确的手机号码")
        editText.showSoftInput(true)
        false
    }

    /**
     * Emptiness is tested first, so an empty field gets the "enter the code" warning rather than
     * the "wrong code" one. The length(4, 6) extension decides the accepted length.
     */
    fun checkCode(context: Context, editText: EditText): Boolean = when {
        TextUtils.isEmpty(editText.text) -> {
            TipsToast.showTipsWarning("请输入验证码")
            editText.showSoftInput(true)
            false
        }
        !editText.text.length(4, 6) -> {
            TipsToast.showTipsWarning("验证码错误，请重新输入")
            editText.showSoftInput(true)
            false
        }
        else -> true
    }

    /**
     * 获取默认头像,sex为1时返回男头像,否则返回女头像
     */
    fun defaultHead(sex: Int?): Int {
        // The boy image is used only when sex is exactly 1. For any other value, and for null, the
        // then result is null and the girl image is used.
        var resId = (sex == 1).then(R.mipmap.img_default_head_boy)
        if (resId == null) {
            resId = R.mipmap.img_default_head_girl
        }
        return resId
    }


    /**
     * A null activity returns without doing anything. The previewer starts only if
     * computeBoundsBackward read bounds for every image.
     */
    fun showPreview(activity: Activity?, parent: ViewGroup, fileList: List<String>, position: Int = 0) {
        if (activity == null) return
        val urls: java.util.ArrayList<PhotoViewInfo> = parseToPhotoViewInfo(fileList)
        if (computeBoundsBackward(parent, urls)) {
            GPreviewBuilder.from(activity)
                    .setData(urls)
                    .setSingleFling(true)
                    .setIsScale(true)
                    .setCurrentIndex(position)
                    .setType(GPreviewBuilder.IndicatorType.Dot).start()
        }
    }

    private fun parseToPhotoViewInfo(fileList: List<String>): java.util.ArrayList<PhotoViewInfo> {
        val urls: java.util.ArrayList<PhotoViewInfo> = ArrayList()
        // Keeps the order of fileList, so info i matches child view i of the parent.
        for (s in fileList) urls.add(PhotoViewInfo(s))
        return urls
    }

    /**
     * Assumes child i of parent shows image i. If there are more URLs than children, getChildAt
     * returns null and the call on it throws; the catch sets result false, so 9 URLs with 3
     * children give false and no preview.
     */
    private fun computeBoundsBackward(parent: ViewGroup, urls: List<PhotoViewInfo>): Boolean {
        var result = true
        // The loop goes on after a failure, so the later items still get their bounds.
        urls.forEachIndexed { index, _ ->
            try {
                val itemView = parent.getChildAt(index)
                val bounds = Rect()
                // Fills bounds with the screen coordinates of the child's visible part.
                itemView.getGlobalVisibleRect(bounds)
                urls[index].bounds = bounds
                urls[index].url = urls[index].url
            } catch (e: Exception) {
                e.printStackTrace()
                result = false
            }
        }
        return result
    }





    /**
     * 将贴纸内容变成html格式的字符串
     */
    fun parse2HtmlString(data: ContentLocalData?): String? { return try {
        // Null data gives null, and empty content is returned unchanged.
        var content = data?.content
        if (TextUtils.isEmpty(content)) return content

        // Each style field falls back to a default when null: color "#12AD5F", size 16, bold 1 and
        // italic 0.
        var color = (data?.color == null).then("#12AD5F") ?: data?.color
        var size = (data?.size == null).then(16) ?: data?.size
        var bold = (data?.bold == null).then(1) ?: data?.bold
        var italic = (data?.italic == null).then(0) ?: data?.italic

        // temp is the part of the text not scanned yet, while content collects the rewritten
        // output. Example: "a[hi]b" with default styles gives start 1 and end 4; "hi" becomes
        // <b><font size ='16' color='#12AD5F'>hi</font></b>; "[hi]" in content is replaced; temp
        // moves on to "b".
        var temp = content
        var start = temp?.indexOf("[")
        // Elvis binds tighter than >, so this reads (start ?: -1) > -1 and loops while temp still
        // contains a "[".
        while (start ?: -1 > -1) {
            val rest = temp?.substring(start ?: -1)
            var end = rest?.indexOf("]")
            if (end ?: -1 > -1) {
                // end was found in rest, which starts at start, so adding start turns it into an
                // index within temp.
                end = end?.plus(start ?: 0)
                var before = temp?.substring((start?.plus(1)) ?: 0, end ?: 0)
                var after = "<font size ='$size' color='$color'>$before</font>"
                if (bold != null && bold == 1) {
                    after = "<b>$after</b>"
                }
                if (italic != null && italic == 1) {
                    // Italic wraps outside bold, which gives <i><b><font>…</font></b></i>.
                    after = "<i>$after</i>"
                }

                var endFlag = end?.let { temp?.substring(start ?: 0, it.plus(1)) }
                // Only the first occurrence in content is replaced. With "[x][x]", the first pass
                // replaces the first one and the next pass replaces the one left.
                val endIndex = content?.indexOf(endFlag ?: "")
                if (endIndex ?: -1 > -1) {
                    var preString = content?.substring(0, endIndex ?: 0)
                    var endString = content?.substring((endIndex ?: 0) + (endFlag?.length ?: 0))
                    content = preString + after + endString
                }
                // Moves past this "]" so the next search begins after the bracket just handled.
                temp = temp?.substring((end ?: 0) + 1)
            } else {
                // 没有匹配的"]"时停止解析
                break
            }
            start = temp?.indexOf("[")
        }
        content
    } catch (e: Exception) {
        e.printStackTrace()
        // On any exception the raw, unconverted content is returned.
        data?.content
    } }


    /**
     * 将贴纸内容变成html格式,富文本
     */
    fun parse2HtmlSpanned(data: ContentLocalData?): Spanned? {
        // Text with no brackets still comes back as a plain string and is parsed as HTML. A null
        // or empty result gives null.
        val str = UIHelper.parse2HtmlString(data)

        if (TextUtils.isEmpty(str)) {
            return null
        }

        return try {
            // On API 24 and above, the overload with FROM_HTML_MODE_LEGACY is used; older versions
            // only have the one-argument form.
            if (Build.VERSION.SDK_INT >= 24)
                Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY)
            else
                Html.fromHtml(str)
        } catch (e: Exception) {
            null
        }
    }

}
