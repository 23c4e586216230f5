/*
 * Fits the (String) -> Unit shape with an empty body, so calling it has no effect.
 */
package com.ralnevan.chujian.ui.activity.video

internal class VideoCallSnapUploadNoOp : (String) -> Unit {
    override fun invoke(value: String) {
    }
}
