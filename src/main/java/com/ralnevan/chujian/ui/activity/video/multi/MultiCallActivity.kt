/*
 * Runs a voice matching screen that looks for an unspecified partner. loadData fetches setup data
 * from call_smartCall, and refreshUI applies the price, background and text. Tapping the voice
 * button checks the balance, then doCall posts call_callout and showCalling starts a one-second
 * countdown timer. That timer polls the record status, unlocks the cancel button and ends the
 * attempt with reason 3 when it runs out. Other code reaches the activity through the static
 * instance and calls onResponsed; an answer message hands the call to VideoCallActivity.
 */
package com.ralnevan.chujian.ui.activity.video.multi

import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.then
import com.hm.library.http.HMRequest
import com.hm.library.ui.resource.recyclerView.HMLinearLayoutManager
import com.hm.library.ui.resource.round.RoundImageView
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.expansion.animScale
import com.ralnevan.chujian.expansion.showHead
import com.ralnevan.chujian.expansion.showHeadByOss
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.CallInitData
import com.ralnevan.chujian.http.CallInitModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.ui.activity.video.VideoCallActivity
import com.ralnevan.chujian.ui.bean.CallInfoData
import com.ralnevan.chujian.ui.helper.MessageHelper
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.ui.view.dialog.CallDialog
import com.ralnevan.chujian.ui.view.float_.RoomFloatView
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_multi_call.*
import org.jetbrains.anko.startActivity

class MultiCallActivity : BaseActivity() {
	/**
	 * Set only when doCall starts a call; while null, cancel and back just close the screen and
	 * the back key is not blocked.
	 */
	var call: CallInfoData? = null
	var data: CallInitData? = null
	companion object {
		/**
		 * Set in setUIParams and cleared in finish and onDestroy so code outside the activity can
		 * reach a live screen, for example to call onResponsed.
		 */
		var instance: MultiCallActivity? = null
	}
	var initData: CallInitData? = null
	/**
	 * Guards doCancelOrEnd so the call-end request is sent at most once, even if the user cancels
	 * and the timeout fires together.
	 */
	var isEnding = false
	private val callTimeoutTotal = 50
	private val callTimeoutValue = 6
	/**
	 * Counts down from callTimeoutTotal by one on each timer tick; callTimeoutValue is how many
	 * seconds the cancel button stays locked.
	 */
	private var callTimeout = callTimeoutTotal
	private var audioPrice = CallDialog.default_audioPrice
	
	override fun setUIParams() {
		setLayoutResID(R.layout.activity_multi_call)
		setFitSystemWindows(false)
		setSwipeBack(false)
		instance = this
	}
	
	override fun initUI() {
		bindClicker(R.id.btn_cancel, R.id.btn_call_voice, R.id.iv_back)
		// keep touches from reaching the views underneath
		layout_call_before.setOnTouchListener { _, _ -> true }
		layout_call_ing.setOnTouchListener { _, _ -> true }
		super.initUI()
	}
	
	override fun loadData() {
		val params = App.instance.createParamsByTokenAndUid()
		HMRequest.go<CallInitModel>(HttpUrl.call_smartCall, params, header = App.instance.createHeader(params)) { model ->
			val initData = model?.data
			if (initData != null) {
				this@MultiCallActivity.initData = initData
				refreshUI()
			} else
				finish()
		}
	}
	
	override fun refreshUI() {
		// The callback in loadData sets initData before it calls this; without it, nothing is
		// shown.
		val initData = this.initData?:return
		// A positive server price is also stored in the shared CallDialog default, so later
		// screens get it; otherwise the last stored default is reused.
		if (initData.audioPrice > 0) {
			audioPrice = initData.audioPrice
			CallDialog.default_audioPrice = audioPrice
		} else {
			audioPrice = CallDialog.default_audioPrice
		}
		// iv_bg2 is shown only when the resolved image URL is empty; iv_bg1 falls back to the
		// bundled background on load error.
		OSSConfig.images_url(initData.imgUrl) { imgUrl ->
			iv_bg2.visibility = TextUtils.isEmpty(imgUrl).then(View.VISIBLE)?:View.GONE
			try {
				Glide.with(this)
				     .load(imgUrl)
				     .placeholder(R.mipmap.bg_multi_call)
				     .error(R.mipmap.bg_multi_call)
				     .diskCacheStrategy(DiskCacheStrategy.ALL)
				     .into(iv_bg1)
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		// The content text is hidden when empty or null.
		tv_content.visibility = (!TextUtils.isEmpty(initData?.content)).then(View.VISIBLE)?:View.GONE
		tv_content.text = initData?.content
		super.refreshUI()
	}
	
	override fun onClick(view: View?) {
		when (view?.id) {
			R.id.iv_back -> doCancelOrEnd(1)
			R.id.btn_cancel -> doCancelOrEnd(1)
			R.id.btn_call_voice -> {
				// Refuses to start matching while the party room's floating view is showing.
				if (RoomFloatView.isShowing) {
					showTipsWarning("当前您已在交友派对中")
					return
				}
				layout_call_voice.animScale(callback = {
					layout_call_voice.visibility = View.GONE
				})
				// The call is placed only from the balance check's callback.
				CallDialog.checkBalance(this, audioPrice, autoFinish = true, callback = {
					doCall(MessageHelper.call_Mode_Voice_Multi)
				})
			}
		}
	}
	
	private fun doCancelOrEnd(why: Int) {
		// With no call placed yet, there is nothing to end on the server.
		if (call == null) {
			finish()
			return
		}
		finish(500)
		stopTimer()
		if (isEnding)
			return
		isEnding = true
		// why is 1 for a user cancel and 3 for a timeout; if no end message can be built, no
		// request is sent.
		val messageInfo = MessageHelper.createCallEndInfo(call!!.from_uid, 0, call!!.ssid, call!!.type, why, call!!.initer, call!!.callee) ?: return
		val content = messageInfo._data()
		content.nick = call!!.from_name
		content.head = call!!.from_head
		val params = App.instance.createParamsByTokenAndUid()
		params["info"] = GsonUtil.instance.toJson(messageInfo)
		HMRequest.go<BaseModel>(HttpUrl.call_callEnd, params, header = App.instance.createHeader(params), activity = this) {
		}
	}
	
	private fun doCall(type: Int) {
		// The session id is a 14-digit local timestamp, then "-" and the user's uid; to = 0 sends
		// the call to no fixed user.
		val ssid = SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + "-" + App.instance.uid
		val params = App.instance.createParamsByTokenAndUid()
		params["to"] = 0
		params["ssid"] = ssid
		params["type"] = type
		call = CallInfoData(ssid, initiative = true, type = type)
		call!!.setCallFrom(App.instance.uid, App.instance.uName, App.instance.uHead)
		HMRequest.go<BaseModel>(HttpUrl.call_callout, params, header = App.instance.createHeader(params), activity = this) { result ->
			if (result == null) {
				// A failed call-out clears call so that closing the screen sends no end request.
				call = null
				finish()
			} else
				showCalling()
		}
	}
	
	fun onResponsed(msg: MessageLocalData) {
		// If the message has no data yet, the sender's user info is requested and, on success, the
		// same message is handled again.
		if (msg._data() == null) {
			val params = App.instance.createParamsByTokenAndUid()
			params["userId"] = msg._fromUid()
			HMRequest.go<BaseModel>(HttpUrl.user_getUserInfo, params, header = App.instance.createHeader(params), activity = this) { result ->
				if (result != null) onResponsed(msg)
			}
			return
		}
		if (when (msg.type) {
				    MessageType.TYPE_CALL_ANSWER_302 -> true
				    else                                     -> false
			    }) {
			if (call == null) {
				finish()
				return
			}
			val msgData = msg._data()
			// View and activity changes are posted to the UI thread, and call is checked again
			// because the block runs later.
			runOnUiThread {
				layout_call_ing.clearAnimation()
				if (call != null) {
					call!!.current_status = msg.type
					call!!.setCallTo(msg._fromUid(), msgData.nick, msgData.head, audioPrice)
					finish()
					// The CallInfoData, now holding the answerer's uid, nick, head and the audio
					// price, goes to VideoCallActivity.
					startActivity<VideoCallActivity>(ArgumentUtil.OBJ to call)
				}
			}
		}
	}
	
	fun checkCalling() {
		startTimer({
			Logger.e("calling :$callTimeout")
			// Cancel stays locked while callTimeout > 44: on the first tick callTimeout is 49 and
			// the label shows 6+49-50 = 5s, at 45 it shows 1s, and at 44 it unlocks.
			callTimeout--
			if (callTimeout > callTimeoutTotal - callTimeoutValue) {
				btn_cancel.isEnabled = false
				btn_cancel.text = "取消匹配(" + (callTimeoutValue + callTimeout - callTimeoutTotal) + "s)"
			} else {
				btn_cancel.isEnabled = true
				btn_cancel.text = "取消匹配"
			}
			// At 10 remaining ticks a busy hint is shown once.
			if (callTimeout == 10)
				showTips("当前人数较多，建议稍后再次尝试")
			// After 50 ticks the attempt ends with reason 3; before that, the status is polled at
			// 40, 30, 20 and 10.
			if (callTimeout <= 0) {
				stopTimer()
				showTips(MessageHelper.whyHint(3))
				doCancelOrEnd(3)
			} else if (callTimeout % 10 == 0)
				checkStatus()
		}, 0, 1000)
	}
	
	private fun checkStatus() {
		// A null call makes call!! throw, which is caught here so the poll is skipped.
		val ssid = try {
			call!!.ssid
		} catch (e: Exception) {
			return
		}
		val params = App.instance.createParamsByTokenAndUid()
		params["ssid"] = ssid
		// The status response is not used.
		HMRequest.go<BaseModel>(HttpUrl.call_getRecordsDetail, params, header = App.instance.createHeader(params), activity = this) {
		}
	}
	
	fun showCalling() {
		iv_back.visibility = View.GONE
		layout_call_ing.alpha = 0f
		layout_call_ing.visibility = View.VISIBLE
		layout_call_ing.animate().alpha(1f).setDuration(1500).start()
		// The default head is drawn first, then replaced by the user's own head image.
		iv_head.showHead(null, UIHelper.defaultHead(App.instance.uSex))
		iv_head.showHeadByOss(App.instance.uid, UIHelper.defaultHead(App.instance.uSex), App.instance.uHead, UIHelper.value_dp_50)
		// With a user list, the head list scrolls; with none, the list views are hidden and the
		// calling layout pulses.
		if (initData?.usrList != null && initData?.usrList?.isNotEmpty()?:false) {
			initAdapter()
		} else {
			v_padding.visibility = View.GONE
			iv_connect.visibility = View.GONE
			list.visibility = View.GONE
			layout_call_ing.animCalling()
		}
		checkCalling()
	}
	
	private fun View.animCalling() {
		try {
			if (! isDestroyed)
				// Each scale animation's callback starts the next one, so the pulse repeats until
				// the activity is destroyed.
				this.animScale(callback = { animCalling() })
		} catch (e: Exception) {
		}
	}
	
	private var adapter: PrivateAdapter? = null
	private fun initAdapter() {
		list.isVerticalFadingEdgeEnabled = true
		list.setFadingEdgeLength(100)
		list.layoutManager = HMLinearLayoutManager(this)
		adapter = PrivateAdapter(this)
		// Called only when usrList is not empty.
		adapter?.setData(initData?.usrList)
		list.adapter = adapter
		list.startRoll()
	}
	
	private class PrivateAdapter(var activity: MultiCallActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		/**
		 * Shared by every bind and overwritten each time; it holds only the item being bound.
		 */
		private lateinit var itemData: UserInfo
		private var list: List<UserInfo> = ArrayList()
		fun setData(list: List<UserInfo>?) {
			if (list == null)
				this.list = ArrayList()
			else
				this.list = list
			notifyDataSetChanged()
		}
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			val view = LayoutInflater.from(activity).inflate(R.layout.item_person_head, parent, false)
			return ItemViewHolder(view)
		}
		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			if (holder is ItemViewHolder) {
				try {
					// Positions are wrapped by the list size, so the finite list repeats across
					// the huge item count; an empty list throws on the modulo, and the catch skips
					// the bind.
					itemData = list[position % list.size]
					holder.iv_person_head.showHead(null, UIHelper.defaultHead(App.instance.uSex - 1))
					holder.iv_person_head.showHeadByOss(itemData.uid, UIHelper.defaultHead(App.instance.uSex - 1), itemData.headUrl, UIHelper.value_dp_50)
				} catch (e: Exception) {
				}
			}
		}
		override fun getItemCount(): Int {
			// Reports Integer.MAX_VALUE items so the rolling list seems endless.
			return Integer.MAX_VALUE
		}
		class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
			val iv_person_head: RoundImageView
			init {
				iv_person_head = view.findViewById(R.id.iv_person_head)
			}
		}
	}
	
	override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
		// While a call exists, the back key is consumed, so leaving goes through cancel or the
		// timeout.
		if (keyCode == KeyEvent.KEYCODE_BACK && call != null) {
			return true
		}
		return super.onKeyDown(keyCode, event)
	}
	
	override fun finish() {
		super.finish()
		// Cleared here as well as in onDestroy so onResponsed is not delivered to a closing
		// screen; stopRoll errors are ignored.
		instance = null
		try {
			list.stopRoll()
		} catch (e: Exception) {
		}
	}
	
	override fun onDestroy() {
		super.onDestroy()
		// Repeats finish's cleanup for screens that are destroyed without going through finish.
		instance = null
		try {
			list.stopRoll()
		} catch (e: Exception) {
		}
	}
	
}
