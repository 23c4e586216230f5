package com.ralnevan.chujian.ui.activity.mine.personal

class CompressPhotoResult (
        val action: CompressPhotoAction,
        val fileList: ArrayList<String>
): Function2<Int, ArrayList<String>?, Unit> {

    override fun invoke(code: Int, files: ArrayList<String>?) {
        // Code 0 only shows a non-cancellable loading dialog; a failure (-1) closes it, and any
        // other code waits until every selected file is compressed.
        if (code == 0) {
            action.activity.showLoading("请稍候", false, false)
        } else {
            if (files == null || files.size != fileList.size) {
                if (code < 0) action.activity.cancelLoading()
                return
            }
            action.activity.compressList = files

            action.activity.uploadPhoto(fun(result) {
                if (result == 0 && action.activity.photos.size > 0) {
                    // Types up to 2 upload images; larger types use the first photo as the head
                    // image.
                    if (action.type <= 2) {
                        action.activity.doUploadImages(action.type)
                    } else {
                        action.activity.updateHead(action.activity.photos[0])
                    }
                }
            })
        }
    }

}
