/*
 * One screen serves two modes, chosen by reportUid from the intent. That value sets the title, the
 * type parameter and whether reportUid is sent. Submit posts the trimmed text to user_feedback and
 * closes the screen only after a valid reply.
 */
package com.ralnevan.chujian.ui.activity.mine

import android.graphics.Color
import android.widget.Button
import android.widget.EditText
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.then
import com.hm.library.http.HMRequest
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.HttpUrl
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * 投诉举报 / 意见反馈
 * Started with ArgumentUtil.ID to report that user, without it to give feedback.
 */
class FeedbackActivity : BaseActivity() {

    /** The reported user, -1 for feedback */
    var reportUid = -1

    override fun setUIParams() {
        setStatusBarBgColor(Color.WHITE)
        setStatusBarDarkTheme(true)
        setLayoutResID(R.layout.activity_feedback)
    }

    override fun checkParams(): Boolean {
        // A missing extra yields -1, which means feedback. A passed id of -1 also means feedback.
        reportUid = intent.getIntExtra(ArgumentUtil.ID, -1)
        return super.checkParams()
    }

    override fun initUI() {
        // then() gives "意见反馈" when true and null otherwise, so the elvis supplies "投诉举报".
        setTitle((reportUid == -1).then("意见反馈") ?: "投诉举报")
        findViewById<Button>(R.id.btn_submit).onClick { doSubmit() }
        super.initUI()
    }

    private fun doSubmit() {
        // The text is trimmed, so input that is only spaces counts as empty.
        val content = findViewById<EditText>(R.id.ed_content).text.toString().trim()
        if (content.isEmpty()) {
            showTipsWarning("请输入内容")
            return
        }
        val params = App.instance.createParamsByTokenAndUid()
        params["content"] = content
        // type 1 report a user, 2 feedback
        params["type"] = (reportUid == -1).then(2) ?: 1
        // reportUid is sent only in report mode.
        if (reportUid != -1) params["reportUid"] = reportUid
        HMRequest.go<BaseModel>(HttpUrl.user_feedback, params, header = App.instance.createHeader(params), activity = this, needCallBack = true) { model ->
            if (model != null && model.hm_valid) {
                showTipsSuccess("提交成功")
                finish(500)
            }
        }
    }
}
