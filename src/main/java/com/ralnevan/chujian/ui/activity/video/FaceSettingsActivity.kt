/*
 * Shows a local camera preview through VideoCallController, binding local_video_view and fu_view
 * and turning local video on. Lifecycle events are forwarded to the controller and their errors
 * are ignored. The one exception is a failed setup, which closes the screen.
 */
package com.ralnevan.chujian.ui.activity.video

import com.hm.agora.video.VideoCallController
import com.hm.library.base.BaseActivity
import com.ralnevan.chujian.R
import kotlinx.android.synthetic.main.activity_face_settings.*
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * 面部设置
 */
class FaceSettingsActivity : BaseActivity() {
    override fun setUIParams() {
        isFitSystemWindows = false
        layoutResID = R.layout.activity_face_settings
    }

    override fun initUI() {
        iv_back.onClick { finish() }

        try {
            VideoCallController.initLocalView(local_video_view, fu_view)
            VideoCallController.enableLocalVideo(true)
        } catch (e: Exception) {
            finish()
        }

        super.initUI()
    }

    override fun onStart() {
        super.onStart()

        try {
            VideoCallController.onActivityStart(this)
            // Local video is switched on again at every start, such as after onStop.
            VideoCallController.enableLocalVideo(true)
        } catch (e: Exception) {
        }
    }

    override fun finish() {
        try {
            // This runs before super.finish, so the controller is told on every exit path,
            // including the back button and a failed setup.
            VideoCallController.onActivityFinish(this)
        } catch (e: Exception) {
        }

        super.finish()
    }

    override fun onStop() {
        super.onStop()

        try {
            VideoCallController.onActivityStop(this)
        } catch (e: Exception) {
        }
    }
}
