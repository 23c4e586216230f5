/*
 * On a true flag, compresses the real paths of the activity's current selection and sends each
 * progress report to a CompressPhotoResult; false does nothing.
 */
package com.ralnevan.chujian.ui.activity.mine.personal

import com.ralnevan.chujian.util.CompressUtil

class CompressPhotoAction (
        val activity: PersonalDeatilActivity,
        val type: Int
): Function1<Boolean, Unit> {

    override fun invoke(success: Boolean) {
        if (success) {
            val paths = ArrayList<String>()
            activity.selectionData.forEach {
                paths.add(it.realPath)
            }
            // the third parameter keeps its default value
            val onCompressed = CompressPhotoResult(this, paths)
            // The result compares each returned file list's size against these same paths.
            CompressUtil.compress(activity, paths) { code, files -> onCompressed.invoke(code, files) }
        }

    }

}
