/*
 * Shows a two-column grid of VIP recharge amounts loaded from the server. It puts the signed-in
 * user's profile card and VIP status above the grid and a tips footer below it. setUIParams
 * configures the list, and initAdapter adds the footer and fills the card. loadData builds an
 * OkHttp request by hand, parses the reply as ChargePaymentModel, stores it in data and calls
 * refreshUI, which hands data.chargeAmount to the list. hasLoadData ties these together: it hides
 * the progress dialog on later loads and lets onResume reload only after a first answer. Tapping
 * an amount stores it in PayActivity.data before opening PayActivity.
 */
package com.ralnevan.chujian.ui.activity.mine

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.base.BaseListActivity
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.util.GsonUtil
import com.luck.picture.lib.R as PictureR
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.expansion.showHeadByOss
import com.ralnevan.chujian.http.ChargeAmountData
import com.ralnevan.chujian.http.ChargePaymentData
import com.ralnevan.chujian.http.ChargePaymentModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.helper.UIHelper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_vip_credit.*

import okhttp3.Call
import okhttp3.Response

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

class VipCreditActivity : BaseListActivity<ChargeAmountData>() {

	/**
	 * Set to true once any reply or error has been handled; loadData and onResume both read it.
	 */
	var hasLoadData = false
	/**
	 * Day-only pattern, used by refreshUserInfo for the VIP expiry text.
	 */
	val format = SimpleDateFormat("yyyy-MM-dd")

	// <editor-fold defalutstate="collapsed" desc="@UI">
	override fun setUIParams() {
		setStatusBarBgColor(Color.parseColor("#ACCDFC"))
		setStatusBarDarkTheme(false)

		setCanRefesh(false)
		setCanLoadmore(false)
		setAutoLoad(true)
		// Two columns, so the amounts appear as a grid.
		setColumn(2)

		setLayoutResID(R.layout.activity_vip_credit)
		setItemResID(R.layout.item_charge_vip)

		setList_backgroundColor(Color.TRANSPARENT)
		setList_emptyViewResId(R.layout.layout_empty)
	}

	lateinit var tipsView: View

	override fun initAdapter() {
		super.initAdapter()
		// The footer is inflated with a null parent, so its root layout params are not taken from
		// the list.
		tipsView = layoutInflater.inflate(R.layout.v_credit_vip_tips, null)
		adapter?.setFooterView(tipsView)

		// Posted so the side padding is applied after the recycler view has been attached and laid
		// out.
		recyclerView?.post {
			recyclerView?.setPadding(
					resources.getDimension(R.dimen.dp_15).toInt(),
					0,
					resources.getDimension(R.dimen.dp_15).toInt(),
					0
			)
		}
		iv_back.onClick { finish() }
		adapter?.setOnItemChildClickListener(this@VipCreditActivity)
		// Fills the card at once from the cached user info; onResume fills it again after fetching
		// fresh info.
		refreshUserInfo()
	}

	override fun onResume() {
		super.onResume()
		App.getInstance().refreshMyInfo {
			refreshUserInfo()
		}
		// Reloads only after a first answer; until then the first load is still pending.
		if (hasLoadData) {
			loadData()
		}
	}

	// </editor-fold>

	// <editor-fold defalutstate="collapsed" desc="@Interface">
	override fun loadData() {
		// The progress dialog shows only for the first load, so reloads from onResume refresh
		// quietly.
		if (!hasLoadData) {
			showLoadProgerss(false)
		}
		val map = App.getInstance().createParamsByTokenAndUid()
		val url = HttpUrl.user_vipPaymentList
		val header = App.getInstance().createHeader(map)
		val activity: Activity? = this
		val method = HMRequest.method
		val needToastMSG = HMRequest.baseNeedToastMSG
		val needCallBack = true
		val cache = false

		// GET uses the GET builder; any other method uses post, sending JSON only for POST_JSON.
		val builder = when (method) {
			Method.GET -> OkHttpUtils.get()
			else -> OkHttpUtils.post(method == Method.POST_JSON)
		}
		for (key in map.keys) {
			builder.addParams(key, "${map[key]}")
		}
		var headerLog = "\nheader:"
		for (key in header.keys) {
			builder.addHeader(key, header[key])
			headerLog = headerLog + key + "=" + header[key] + "&"
		}
		// Drops the last character, the trailing "&", so "\nheader:a=1&b=2&" becomes
		// "\nheader:a=1&b=2".
		headerLog = headerLog.substring(0, headerLog.length - 1)
		builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
		// The full URL is only for the log; the request itself uses url plus the params added
		// above.
		val fullURL = HMRequest.getFullURL(url, map)
		Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")

		val call = builder.url(url).build()
		call.connTimeOut(HMRequest.connTimeOut)
		call.readTimeOut(HMRequest.readTimeOut)
		call.writeTimeOut(HMRequest.writeTimeOut)

		// the activity keeps its pending calls; answered ones are dropped before adding this one
		if (activity is BaseActivity) {
			if (!activity.isFinishing && !activity.isDestroyed) {
				try {
					val callList = activity.hmRequstCallList
					// Walks backwards so removeAt does not shift the indices of entries not yet
					// checked.
					for (i in callList.size - 1 downTo 0) {
						if (callList[i].hasResponsed()) {
							callList.removeAt(i)
						}
					}
					activity.hmRequstCallList.add(call)
				} catch (e: Exception) {
				}
			}
		}

		call.execute(object : Callback<HMModel>() {
			// Any read or parse failure is logged and yields null instead of throwing.
			override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
				try {
					val str = response.body()?.string()
					Logger.t("HMRequest").w("$str")
					Logger.t("HMRequest").json("$str")
					val data = Gson().fromJson(str, ChargePaymentModel::class.java)
					return data
				} catch (e: Exception) {
					Logger.e("${e.message}")
					return null
				}
			}

			override fun onError(c: Call, e: Exception, id: Int) {
				call.setHasResponse(true)
				try {
					// The exception message may hold the server's JSON body; if it parses, it goes
					// through onResponse like a normal reply.
					val errModel = Gson().fromJson(e.message, ChargePaymentModel::class.java)
					if (errModel != null) {
						onResponse(errModel, id)
						Logger.t("HMRequest").e("onError : " + e.message)
						return//接口返回了正常错误信息
					}
				} catch (e: Exception) {
					Logger.e("${e.message}")
				}

				Logger.t("HMRequest").e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")
				try {
					val errMsg = HMRequest.parse.parseError(url, e)
					if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
						if (needToastMSG) {
							HMRequest.showMessage.invoke(activity, errMsg)
						}
						if (activity is BaseActivity) {
							activity.cancelLoading()
						}
					}
				} catch (e: Exception) {
					Logger.e("${e.message}")
				}
				// When the error is not a parseable body, the screen shows a generic warning and
				// closes instead of showing an empty grid.
				if (needCallBack) {
					if (activity == null
							|| (!activity.isFinishing
							&& !activity.isDestroyed)) {
						hasLoadData = true
						showTipsWarning(null)
						finish()
					}
				}
			}

			override fun onResponse(response: HMModel, id: Int) {
				try {
					call.setHasResponse(true)

					// Whether checkResult passes or fails, the model is read the same way; the
					// success path can also store the reply in Cacher when cache is set.
					if (!HMRequest.checkResult(needToastMSG, response, activity)) {
						Logger.t("HMRequest")
								.e("error\nurl:" + fullURL + headerLog + "\n" + GsonUtil.instance.toJson(response))

						if (needCallBack) {
							if (activity == null) {
								// The cast assumes the reply is a ChargePaymentModel; if hm_valid
								// is false, the server's hint is shown and the screen closes.
								val chargePaymentModel = response as ChargePaymentModel
								hasLoadData = true
								if (!chargePaymentModel.hm_valid) {
									showTipsWarning(chargePaymentModel.hint)
									finish()
									return
								}
								data = chargePaymentModel.data
							} else {
								// A closing screen is left untouched so no views are updated after
								// it is gone.
								if (activity.isFinishing || activity.isDestroyed) {
									return
								} else {
									val chargePaymentModel = response as ChargePaymentModel
									hasLoadData = true
									if (!chargePaymentModel.hm_valid) {
										showTipsWarning(chargePaymentModel.hint)
										finish()
										return
									}
									data = chargePaymentModel.data
								}
							}
							refreshUI()
						}
					} else {
						if (cache) {
							Cacher.set(fullURL, response)
						}
						if (activity == null) {
							val chargePaymentModel = response as ChargePaymentModel
							hasLoadData = true
							if (!chargePaymentModel.hm_valid) {
								showTipsWarning(chargePaymentModel.hint)
								finish()
								return
							}
							data = chargePaymentModel.data
						} else {
							if (activity.isFinishing || activity.isDestroyed) {
								return
							} else {
								val chargePaymentModel = response as ChargePaymentModel
								hasLoadData = true
								if (!chargePaymentModel.hm_valid) {
									showTipsWarning(chargePaymentModel.hint)
									finish()
									return
								}
								data = chargePaymentModel.data
							}
						}
						refreshUI()
					}
				} catch (e: Exception) {
					if (HMApp.debugMode) {
						e.printStackTrace()
					}
					if (!TextUtils.isEmpty(e.message)) {
						Logger.e("" + e.message)
					}
				}
			}

		}, 0)
	}

	fun refreshUserInfo() {

		// The card is hidden when there is no signed-in user info.
		if (App.getInstance().myInfo == null) {
			layout_card.visibility = View.GONE
			return
		}
		layout_card.visibility = View.VISIBLE
		tv_nickname.text = App.getInstance().myInfo?.nickName
		tv_id.text = "ID:" + App.getInstance().myInfo?.uid
		iv_head.showHeadByOss(App.getInstance().myInfo!!.uid
				, UIHelper.defaultHead(App.getInstance().myInfo?.sex)
				, App.getInstance().myInfo?.headUrl
				, UIHelper.value_dp_50
		)
		// A vipEndTime of 0 means the user has never been a VIP.
		if (App.getInstance().myInfo!!.vipEndTime == 0L) {
			tv_vip_time.text = "您还不是VIP用户"
			iv_vip.visibility=View.GONE
		} else {
			// vipEndTime is in seconds and is compared with the current time in seconds; is_vip of
			// 2 counts as expired whatever the end time.
			if (App.getInstance().myInfo!!.is_vip == 2 || App.getInstance().myInfo!!.vipEndTime <= System.currentTimeMillis() / 1000) {
				tv_vip_time.text = "您的VIP会员已到期"
				iv_vip.visibility=View.VISIBLE
				iv_vip.setImageResource(R.mipmap.img_vip_grey_small)
			} else {
				val calendar = Calendar.getInstance()
				// Seconds are converted to milliseconds for Calendar, so 86400 becomes 86400000.
				calendar.timeInMillis = App.getInstance().myInfo!!.vipEndTime * 1000L
				var date = calendar.time
				tv_vip_time.text = "VIP有效期:" + format.format(date)
				iv_vip.visibility=View.VISIBLE
				iv_vip.setImageResource(R.mipmap.img_vip_small)
			}
		}
	}

	var data: ChargePaymentData? = null
	override fun refreshUI() {
		// If data is null, null reaches loadCompleted and the empty view set in setUIParams can
		// show.
		loadCompleted(data?.chargeAmount)
		cancelLoadProgerss()
		super.refreshUI()
	}

	// </editor-fold>

	// <editor-fold defalutstate="collapsed" desc="@ItemView">
	override fun getItemView(holder: BaseViewHolder, position: Int, item: ChargeAmountData) {
		// For example, a money value of 30 shows as "￥30元".
		holder.setText(R.id.tv_money, "￥${item.money}元")
		val view = holder.getView<ImageView>(PictureR.id.iv_photo)
		// The image URL arrives through a callback. Glide.with throws if the activity is already
		// destroyed by then, and the try keeps that from crashing the app.
		OSSConfig.recharge_url(item.fileUrl) { url ->
			try {
				Glide.with(this@VipCreditActivity)
						.load(url)
						.placeholder(R.mipmap.img_default)
						.error(R.mipmap.img_default)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.into(view)
			} catch (e: Exception) {
				e.printStackTrace()
			}

		}
	}

	override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
		// The chosen amount goes through a shared field on PayActivity, not intent extras, so it
		// must be set before startActivity.
		PayActivity.data = adapter.data.get(position) as ChargeAmountData
		startActivity<PayActivity>()
	}
	// </editor-fold>

}
