/*
 * Checks whether the user can afford a call, and provides a small dialog shell. checkBalance
 * handles a price of 0 with a warning and -1 with a recharge prompt. For any other price it hands
 * the remaining steps to VoiceController.canCallOut as a lambda. Inside that lambda it refreshes
 * the wallet, divides the balance by the price into affordable minutes, and then either runs the
 * callback or shows a BaseDialog offering recharge. A CallDialog instance inflates v_dialog_call
 * and exposes a Builder that stores an index callback and shows the dialog as cancelable.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.hm.library.base.BaseActivity
import com.hm.library.ui.resource.view.BaseDialog
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.controller.VoiceController
import com.ralnevan.chujian.ui.activity.mine.CreditActivity
import org.jetbrains.anko.startActivity

class CallDialog(
    context: Context,
    themeResId: Int = R.style.ActionSheetDialogStyle
) : Dialog(context, themeResId) {
    companion object {
        /**
         * Lives in the companion, so it is one value shared by all CallDialog instances.
         */
        var default_audioPrice = 100
        /**
         * The price is the divisor for the balance. autoFinish only matters when 1 to 3 minutes
         * remain and the user picks recharge.
         */
        fun checkBalance(
            activity: BaseActivity,
            price: Int,
            autoFinish: Boolean = false,
            callback: () -> Unit = {}
        ) {
            // Returning here keeps a zero price away from the division below.
            if (price == 0) {
                activity.showTipsWarning("对方未开启此功能，请联系客服")
                return
            }
            // -1 gets a one-button recharge prompt about a call ended for low balance and never
            // reaches the wallet check.
            if (price == -1) {
                BaseDialog(activity, R.layout.v_dialog_call).builder.create()
                    .setTitle_2("提示")
                    .showCancelView(true)
                    .setCancelable_2(false)
                    .setCanceledOnTouchOutside_2(false)
                    .setMessage_2("因余额不足通话结束，请前往充值。")
                    .setOnCenterClickListener("去充值", View.OnClickListener {
                        activity.startActivity<CreditActivity>()
                    })
                    .show()
                return
            }
            VoiceController.canCallOut(activity, {
                App.instance.refreshMyWallet {
                    // Example: a balance of 400 with a price of 100 gives 4, so the callback runs;
                    // a balance of 300 gives 3, so the 1..3 prompt appears.
                    var minute= App.instance.myAgaric /price
                    Logger.e("minute:$minute")
                    // More than 3 affordable minutes lets the call go ahead with no prompt.
                    if(minute>3){
                        callback()
                    }else{
                        // Built once here, then given its message and buttons by one of the two
                        // branches below.
                        val dialog = BaseDialog(activity, R.layout.v_dialog_call).builder.create()
                            .setTitle_2("提示")
                            .showCancelView(true)
                            .setCancelable_2(false)
                            .setCanceledOnTouchOutside_2(false)
                        // The left button goes to recharge and the right one continues; only
                        // continuing runs the callback.
                        if(minute in 1..3){
                            dialog.setContentLeft(true)
                                .setMessage_2("您的余额只够通话(${minute})分钟，请前往充值。")
                                .setOnLeftClickListener("去充值", View.OnClickListener {
                                    activity.startActivity<CreditActivity>()
                                    // Finishes the calling activity after starting the recharge
                                    // screen, only when autoFinish is true.
                                    if (autoFinish) {
                                        activity.finish()
                                    }
                                })
                                .setOnRightClickListener("继续", View.OnClickListener {
                                    callback()

                                })
                                .show()
                        }else if(minute<=0){
                            dialog.setMessage_2("您的余额不足，请前往充值。")
                                .setOnCenterClickListener("去充值", View.OnClickListener {
                                    activity.startActivity<CreditActivity>()
                                })
                                .show()
                        }

                    }
                }

            })
        }


    }

    lateinit var layout: View
    lateinit var builder: Builder
    /**
     * Set through Builder.setCallback; defaults to a no-op.
     */
    private var callback: (index: Int) -> Unit = {}

    init {
        init()
    }

    private fun init() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        layout = inflater.inflate(R.layout.v_dialog_call, null)

        addContentView(layout, WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        setContentView(layout)

        builder = Builder(context, this)
    }

    class Builder(var context: Context, private val dialog: CallDialog) {
        fun setCallback(callback: (index: Int) -> Unit): Builder {
            dialog.callback = callback
            return this
        }

        /**
         * Unlike BottomViewDialog, this one closes on back key or an outside tap, and any
         * exception from show is only printed.
         */
        fun show() {
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            try {
                dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
