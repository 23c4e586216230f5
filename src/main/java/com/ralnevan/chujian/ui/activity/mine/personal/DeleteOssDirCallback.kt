/*
 * Logs an OSS delete's outcome, labelled through then for code 0 and otherwise error, followed by
 * the object key; message is ignored.
 */
package com.ralnevan.chujian.ui.activity.mine.personal

import com.hm.library.expansion.then
import com.orhanobut.logger.Logger

class DeleteOssDirCallback(private val file: String) : (Any, String?) -> Unit {

    override fun invoke(code: Any, message: String?) {
        Logger.e("deleteOssDir " + ((code == 0).then("success")
                ?: "error") + " :\n" + file.toString() + " ")
    }
}
