/*
 * Shows a bottom-anchored dialog listing gifts in a four-column grid, lets the user pick one and
 * hands the chosen GiftData to a caller-supplied callback. Callers configure it through the
 * Builder, whose setters write straight into the dialog's private fields. They then call
 * Builder.show, which runs initUI to bind the header, balance, credit link and adapter, and shows
 * the dialog only when the gift list is non-empty. The gift list and the selected position live in
 * the companion object, so every GiftDialog instance and the adapter share them, and setGiftList
 * must be called before show.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.library.app.HMActivityManager
import com.hm.library.expansion.then
import com.hm.library.ui.resource.recyclerView.HMGridLayoutManager
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.hm.library.ui.resource.view.BaseDialog
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.expansion.showGift
import com.ralnevan.chujian.expansion.showHead
import com.ralnevan.chujian.http.GiftData
import com.ralnevan.chujian.ui.activity.mine.CreditActivity
import com.ralnevan.chujian.ui.activity.mine.VipCreditActivity
import com.ralnevan.chujian.ui.helper.UIHelper

import kotlinx.android.synthetic.main.v_dialog_gift_send.*

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

class GiftDialog(context: Context, themeResId: Int = R.style.ActionSheetDialogStyle) : Dialog(context, themeResId) {

    private var toUserId: Int = 0
    private var toUserName: String? = null
    private var toUserHead: String? = null
    lateinit var layout: View
    lateinit var builder: Builder
    /**
     * The JvmName keeps this function from clashing on the JVM with the getter generated for the
     * lateinit builder property.
     */
    @JvmName("getBuilderFn") fun getBuilder() = builder
    private var showCredit = true
    /**
     * A positive max at or above the gift price lets the gift go through whatever the balance is.
     */
    private var max = 0
    /**
     * Stays null until setBalance or the wallet refresh in initUI fills it; while it is null, the
     * insufficient-balance check never blocks a send.
     */
    private var agaric: Int? = null
    private var callback: (GiftData?) -> Unit = { }

    companion object {
        var giftList: ArrayList<GiftData>? = null
        @JvmName("setGiftListFn") fun setGiftList(list: ArrayList<GiftData>?) { giftList = list }
        /**
         * Index of the highlighted gift, where -1 means none. GiftAdapter.convert reads it, and
         * Builder.show and cancel reset it.
         */
        var currentPosition = -1
    }

    init {
        init();
    }

    private fun init() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layout = inflater.inflate(R.layout.v_dialog_gift_send, null)
        addContentView(layout, WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT))
        setContentView(layout)
        window?.setGravity(Gravity.BOTTOM)
        // The Builder keeps this dialog so its setters can fill the private fields before initUI
        // reads them.
        builder = Builder(context, this);
    }

    /**
     * Returns false when no gift list is available; the dialog is then already cancelled and
     * Builder.show skips showing it.
     */
    private fun initUI(): Boolean {
        OSSConfig.headUrl(toUserId, toUserHead, UIHelper.value_head_list) { it ->
            iv_head.showHead(it, UIHelper.roundCorners_7)
        }
        // Placeholder from the app state, replaced below by the caller's balance or the refreshed
        // wallet value.
        tv_balance.text = App.getInstance().myAgaric.toString()
        tv_nickname.text = toUserName
        tv_go.onClick {
            if (currentPosition > -1) {
                try {
                    val data = adapter.data[currentPosition]
                    // Type 2 gifts are VIP-only. An is_vip of 2 gets the expiry tip and 0 gets the
                    // not-VIP tip; any other value, null included, goes on to the balance check.
                    if (data.type == 2) {
                        val myInfo = App.getInstance().myInfo
                        val isVip = myInfo?.is_vip
                        var tip: String? = null
                        if (isVip == 2) {
                            tip = "您的VIP会员已到期，请前往续费~"
                        } else if (isVip == 0) {
                            tip = "您还不是VIP用户，无法赠送专属礼物~"
                        }
                        if (!TextUtils.isEmpty(tip)) {
                            // The gift dialog closes first, and the prompt opens on the current
                            // activity only if that activity is not destroyed.
                            cancel()
                            HMActivityManager.getCurrentActivity()?.let { activity ->
                                if (!activity.isDestroyed) {
                                    // When the VIP has expired the right button offers renewal;
                                    // otherwise btnRight falls back to the open-VIP label below.
                                    val btnRight = (isVip == 2) then "去续费"
                                    BaseDialog(activity, R.layout.v_dialog_normal_left)
                                            .builder.create().setTitle_2("提示")
                                            .setCancelable_2(false)
                                            .setCanceledOnTouchOutside_2(false)
                                            .setMessage_2(tip)
                                            .setOnRightClickListener(btnRight ?: "去开通", View.OnClickListener {
                                                context.startActivity<VipCreditActivity>()
                                            }).setOnLeftClickListener("取消", View.OnClickListener { })
                                            .show()
                                }
                            }
                            // Returns without calling the callback, so nothing is sent for a
                            // blocked VIP gift.
                            return@onClick
                        }
                    }
                    // A positive max covering the price sends directly; otherwise a known balance must cover it
                    if ((max <= 0 || max < data.price) && agaric.let { it != null && it < data.price }) {
                        if (agaric != null) {
                            TipsToast.showTipsWarning("当前可用余额不足")
                        } else {
                            callback.invoke(adapter.data[currentPosition])
                        }
                    } else {
                        callback.invoke(adapter.data[currentPosition])
                    }
                    // Runs after either branch, so the dialog also closes after the
                    // insufficient-balance warning.
                    cancel()
                } catch (e: Exception) {
                    // Any exception while reading the selection or running the callback reports
                    // null to the caller. The cancel above is then skipped, so the dialog stays
                    // open.
                    callback.invoke(null)
                }
            }
        }
        if (showCredit) {
            tv_credit.visibility = View.VISIBLE
            tv_credit.onClick {
                context.startActivity<CreditActivity>()
                cancel()
            }
        } else {
            // GONE removes the credit link from the layout instead of leaving blank space.
            tv_credit.visibility = View.GONE
        }
        if (agaric != null) {
            tv_balance.text = agaric.toString()
        } else {
            // Storing the refreshed agaric means later send checks use it; the label falls back to
            // myAgaric when the result carries none.
            App.getInstance().refreshMyWallet {
                agaric = it?.agaric
                tv_balance.text = (agaric ?: App.getInstance().myAgaric).toString()
            }
        }
        return initAdapter(Companion.giftList);
    }

    lateinit var adapter: GiftAdapter
    private var lastPosition = -1
    private fun initAdapter(list: ArrayList<GiftData>?): Boolean {
        if (list.isNullOrEmpty()) {
            TipsToast.showTipsWarning("礼物列表加载失败")
            cancel()
            return false
        }
        adapter = GiftAdapter(list)
        common_list.layoutManager = HMGridLayoutManager(context, 4)
        common_list.adapter = adapter
        // The previous selection is recorded only when the selection changes, and both rows are
        // then redrawn so convert moves the highlight. Example: tapping 3 after 1 sets
        // lastPosition 1 and currentPosition 3.
        adapter.setOnItemClickListener { _, _, position ->
            if (currentPosition != position) {
                lastPosition = currentPosition
            }
            currentPosition = position
            //更新UI
            adapter.notifyItemChanged(currentPosition)
            adapter.notifyItemChanged(lastPosition)
        }
        adapter.setNewInstance(list)
        return true;
    }

    /**
     * As a nested class rather than an inner one, it reads the shared currentPosition from the
     * companion, not from a dialog instance.
     */
    class GiftAdapter(list: List<GiftData>) : BaseQuickAdapter<GiftData, BaseViewHolder>(R.layout.item_gift, list.toMutableList()) {
        override fun convert(holder: BaseViewHolder, item: GiftData) {
            // The selected cell gets the yellow background and every other cell white, which is
            // why the click handler redraws both the old and the new position.
            if (holder.adapterPosition == currentPosition) {
                holder.setBackgroundColor(R.id.layout_bg, Color.parseColor("#FBD853"))
            } else {
                holder.setBackgroundColor(R.id.layout_bg, Color.WHITE)
            }
            holder.setText(R.id.tv_nickname, item.name)
            holder.setText(R.id.tv_price, item.price.toString())
            (holder.getView(R.id.iv_head) as ImageView).showGift(item.id)
        }
    }

    override fun cancel() {
        super.cancel()
        // Clearing the shared selection keeps a later dialog from opening with a stale highlight
        // or sending an earlier choice.
        currentPosition = -1
    }

    /**
     * Each setter changes the dialog directly and returns this for chaining. The values take
     * effect only when show runs initUI.
     */
    class Builder(var context: Context, var dialog: GiftDialog) {

        fun setToUserId(toUserId: Int): Builder {
            dialog.toUserId = toUserId
            return this
        }

        fun setToUserName(toUserName: String?): Builder {
            dialog.toUserName = toUserName
            return this
        }

        fun setToUserHead(toUserHead: String?): Builder {
            dialog.toUserHead = toUserHead
            return this
        }

        fun setBalance(balance: Int): Builder {
            dialog.agaric = balance
            return this
        }

        fun setMax(max: Int): Builder {
            dialog.max = max
            return this
        }

        fun showCredit(show: Boolean): Builder {
            dialog.showCredit = show
            return this
        }

        fun setCallback(callback: (GiftData?) -> Unit): Builder {
            dialog.callback = callback
            return this
        }

        fun show() {
            // Reset before initUI so the new grid starts with nothing highlighted.
            currentPosition = -1;
            dialog.setCanceledOnTouchOutside(true)
            if (dialog.initUI()) {
                try {
                    dialog.show();
                } catch (e: Exception) {
                    e.printStackTrace();
                }
            }
        }
    }

}
