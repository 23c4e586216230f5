package com.ralnevan.chujian.ui.activity.video

import android.view.View
import android.widget.ImageView
import com.google.gson.Gson
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.okhttp.callback.Callback
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.http.SalacityModel
import okhttp3.Call
import okhttp3.Response

/**
 * Answer of call_videoSnap for the snapshot sent by [parent]. A flagged snapshot (isSalacity 1)
 * shows iv_warning for 5 s the first time and ends the call (8) the next time; a rejected result
 * is acted on the same way.
 */
internal class SnapCallback(val parent: VideoCallDoSnap) : Callback<HMModel>() {

    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        return try {
            Gson().fromJson(response.body()?.string(), SalacityModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
            null
        }
    }

    override fun onError(call: Call, e: Exception, id: Int) {
        Logger.e("call_videoSnap: ${e.message}")
    }

    override fun onResponse(response: HMModel, id: Int) {
        val activity = parent.videoActivity
        if (activity.isFinishing || activity.isDestroyed) return
        val model = response as? SalacityModel ?: return
        if (model.isSalacity != 1) return
        if (activity.count_warning == 0) {
            activity.count_warning++
            activity.findViewById<ImageView>(R.id.iv_warning).visibility = View.VISIBLE
            val hide: () -> Unit = if (HMRequest.checkResult(false, response, null)) HideSnapWarningSecond(this) else HideSnapWarningFirst(this)
            activity.runDelayed(hide, 5000)
        } else {
            activity.showTipsWarning(model.hint)
            activity.doCancelOrEnd(8, "通话违规")
        }
    }
}
