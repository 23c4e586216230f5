/*
 * Action-sheet item handler that ignores the tapped position and sends the owner's doUserInfo a
 * single key/value pair, with the stored item as the value.
 */
package com.ralnevan.chujian.ui.activity.mine.personal

import com.hm.library.ui.resource.view.ActionSheetDialog

internal class DialogItemClickListener(
    private val item: String?,
    private val owner: PersonalDeatilActivity,
    private val dialog: ActionSheetDialog,
    private val key: String
): ActionSheetDialog.OnSheetItemClickListener {
    override fun onClick(position: Int) {
        owner.doUserInfo(arrayListOf(key), arrayListOf(item.toString()))

    }
}
