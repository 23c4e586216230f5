/*
 * Shows the result of a red-envelope grab and closes itself about three seconds after appearing.
 * The Builder writes code, tips and cost into the dialog's fields, and the overridden show() picks
 * the image and texts from them before it starts the countdown. A java.util.Timer ticks once a
 * second on its own thread and posts each tick to a Handler on the main looper. On the main thread
 * the count goes down, and the dialog is cancelled once the count reaches zero. Window focus
 * changes stop and resume that timer.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import java.util.Timer
import java.util.TimerTask

import com.ralnevan.chujian.R

import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * 抢红包结果 对话框
 */
class RedEnvelopeGroupDialog(context: Context, themeResId: Int = R.style.ActionSheetDialogStyle) : Dialog(context, themeResId) {

    lateinit var layout: View
    lateinit var builder: Builder
    protected var handler: Handler? = null

    protected var timer: Timer? = null

    /**
     * Default message, kept when the Builder gets null or empty tips.
     */
    var tips :String = "很遗憾，您与红包擦肩而过~"
    var code :Int = 0
    /**
     * Any value above zero selects the success image and texts in show().
     */
    var cost :Int = 0

    init {
        init()
    }

    private fun init() {
        handler = Handler(context.mainLooper)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layout = inflater.inflate(R.layout.v_dialog_red_envelope_group, null)
        addContentView(layout, WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT))
        setContentView(layout)

        findViewById<View>(R.id.v_bottom).onClick { cancel() }

        builder = Builder(context, this)
    }

    /**
     * Read by the timer thread on each tick. While it is false, a tick posts nothing and cancels
     * the timer instead.
     */
    private var isShow:Boolean = false

    override fun show() {
        isShow = true
        findViewById<TextView>(R.id.tv_message).text  = tips
        // Example: cost 50 with code 2 shows "50钻石" in the message and the tips text below it.
        // Cost 0 shows the sorry image and hides the tips line, which still keeps its space.
        if(cost >0){
            findViewById<ImageView>(R.id.iv_image).setImageResource(R.mipmap.red_envelope_success)
            findViewById<TextView>(R.id.tv_tips).visibility = View.VISIBLE
            if(code ==2){
                findViewById<TextView>(R.id.tv_message).setTextColor(Color.parseColor("#FBDE4D"))
                findViewById<TextView>(R.id.tv_message).text = cost.toString()+ "钻石"
                findViewById<TextView>(R.id.tv_tips).text = tips
                findViewById<TextView>(R.id.tv_tips).setTextColor(Color.parseColor("#333333"))
            }
        }else{
            findViewById<ImageView>(R.id.iv_image).setImageResource(R.mipmap.red_envelope_sorry)
            findViewById<TextView>(R.id.tv_tips).visibility = View.INVISIBLE
        }
        // Resetting to 3 on every show starts a full countdown again, even if an earlier one was
        // still running.
        stopTimer()
        current_count_down = 3
        startCountDown()
        super.show()
    }

    /**
     * 停止定时器
     */
    private fun stopTimer() {
        try {
            timer?.cancel()
            timer = null
        } catch (e: Exception) {}

    }
    /**
     * 开始定时器
     */
    private fun startTimer(runnable: () -> Unit,delay :Long =0 , period: Long =1000) {
        stopTimer()
        timer = Timer()
        val timerTask = object : TimerTask() {
            override fun run() {
                if(isShow){
                    // TimerTask runs off the main thread, so the tick, which may call cancel(), is
                    // handed to the main-looper Handler.
                    handler?.post(runnable)
                }else{
                    stopTimer()
                }
            }
        }
        timer?.schedule(timerTask, delay, period)
    }

    private fun startCountDown() {
        startTimer({
            // Trace: starting at 3, the ticks at 0s, 1s and 2s bring the count to 0, and the tick
            // at 3s cancels the dialog.
            if(current_count_down <= 0){
                stopTimer()
                cancel()
            }
            current_count_down -= 1
        }, delay = 0, period = 1000)
    }

    private var current_count_down: Int = 3


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing window focus also stops the countdown, so the dialog is not cancelled while
        // something else holds focus. Regaining focus resumes it.
        isShow = hasFocus
        if(!hasFocus) {
            stopTimer()
        } else if (timer == null && isShowing) {
            startCountDown()
        }
    }
    class Builder(var context: Context, private var dialog: RedEnvelopeGroupDialog) {

        fun setContent(code: Int, tips: String?): Builder {
            dialog.code = code
            if(!TextUtils.isEmpty(tips)){
                dialog.tips = tips!!
            }
            return this
        }

        fun setCost(cost: Int?): Builder {
            if (cost != null) {
               dialog.cost = cost
            }
            return this
        }

        fun show() {
            // This dialog can be dismissed by back press or an outside tap before the countdown
            // ends.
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
