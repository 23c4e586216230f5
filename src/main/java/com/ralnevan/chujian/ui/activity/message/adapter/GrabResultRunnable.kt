/*
 * Shows a room red envelope grab result on ChatBizClickListener's bound activity, filling a
 * RedEnvelopeGroupDialog with the model's code, hint and cost.
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import com.ralnevan.chujian.http.CommonDataModel
import com.ralnevan.chujian.ui.view.dialog.RedEnvelopeGroupDialog

internal class GrabResultRunnable(private val model: CommonDataModel) : Runnable {

    override fun run() {
        RedEnvelopeGroupDialog(ChatBizClickListener.activity!!)
                .builder
                .setContent(model.code, model.hint)
                .setCost(model.data?.cost)
                .show()
    }
}
