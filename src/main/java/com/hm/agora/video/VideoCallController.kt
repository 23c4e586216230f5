/*
 * Runs a one-to-one video call on the Agora RTC engine, with camera frames passed through a
 * FaceUnity beauty preprocessor before they are sent. The call is expected to go in this order:
 * init creates the engine and starts the camera manager on a background thread, then initLocalView
 * and initRemoteView attach the containers, and then joinChannel starts the call. The Activity
 * lifecycle hooks register the accelerometer, start and stop capture, and tear the renderer
 * surface down. Engine callbacks come through the event proxy into this singleton, which posts
 * view and toast work onto the Handler the page passed in through setContext.
 */
package com.hm.agora.video

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.faceunity.nama.FURenderer
import com.faceunity.nama.ui.FaceUnityView
import com.faceunity.nama.utils.CameraUtils
import com.hm.agora.video.sdk.framework.PreprocessorFaceUnity
import com.hm.agora.video.sdk.framework.RtcVideoConsumer
import com.hm.agora.video.sdk.rtcwithfu.RtcEngineEventHandler
import com.hm.agora.video.sdk.rtcwithfu.RtcEngineEventHandlerProxy
import io.agora.capture.video.camera.CameraVideoManager
import io.agora.capture.video.camera.VideoCapture
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration
import java.util.concurrent.CountDownLatch
import kotlin.math.abs

/**
 * A singleton, so every field here is process-wide state that all pages share; the lifecycle
 * methods reset only part of it.
 */
object VideoCallController : RtcEngineEventHandler, SensorEventListener {
    /**
     * 对方的id
     */
    val ID_Called = 0

    /**
     * 自己的id
     */
    val ID_Calling = 99

    /**
     * Read only in initLocalView, so a change made after that call has no effect on the current
     * capture.
     */
    var CAPTURE_WIDTH = 1280 //视频采集宽
    var CAPTURE_HEIGHT = 720 //视频采集高
    var CAPTURE_FRAME_RATE = 24 //采集帧率
    lateinit var rtcEngine: RtcEngine
    private lateinit var mRtcEventHandler: RtcEngineEventHandlerProxy
    /**
     * Holds -1 while no remote video has been bound; the first remote stream that starts decoding
     * takes this slot, and later streams do not replace it.
     */
    private var mRemoteUid = -1
    /**
     * Flipped between 0 and 1 by switchCamera and passed to the renderer as the camera facing.
     */
    private var mCameraFace = 1
    private var mLocalContainer: FrameLayout? = null
    private var mRemoteViewContainer: FrameLayout? = null
    private var context: Context? = null //提示文字用，为了防止内存泄漏，页面停止时会清空这个对象
    private var handler: Handler? = null //必要，因为要提示文字，所以从外面传入
    private var mFinished = false //是否已经退出
    private lateinit var appId: String
    lateinit var videoManager: CameraVideoManager //视频流的管理器
    private lateinit var application: Context
    private lateinit var mSensorManager: SensorManager
    private var mFURenderer: FURenderer? = null

    //是否打开视频
    var isEnableVideo = false
    /**
     * The isInit flags make the first enableLocalVideo or enableLocalAudio call always reach the
     * engine, even when it asks for the current default state.
     */
    var isInitVideo = false
    var isEnableAudio = false
    var isInitAudio = false
    /**
     * Kept as fields only so they can be read inside onSensorChanged; nothing else reads them.
     */
    private var x = 0f
    private var y = 0f

    /**
     * 远端音视频状态变化时，是否显示 toast 提示
     */
    var showToastWhenStateChanged = true

    /**
     * ps:视频流的初始化，会在子线程运行：initVideoCaptureAsync
     */
    fun init(
        application: Context,
        appId_agora: String,
        authPath: ByteArray? = null,
        callback: (result: Boolean) -> Unit = {}
    ) {
        this.application = application
        this.appId = appId_agora
        // If the engine cannot be created, the method reports false and stops here, before it
        // starts capture or registers a handler.
        if (!initRtcEngine()) {
            callback(false)
            return
        }
        if (authPath != null) {
            // The camera manager is assigned on another thread, so a call that reaches
            // videoManager before that thread finishes fails, because the lateinit property is not
            // yet initialized.
            initVideoCaptureAsync(authPath)
        }
        println("VideoCallController inited\n" +
                "agora sdk version :" + RtcEngine.getSdkVersion())
        // Registers the controller itself with the proxy, so the remote-state callbacks below
        // receive engine events together with any handler a page adds.
        addRtcHandler(this)
        callback(true)
    }

    /**
     * 设置声网sdk
     */
    private fun initRtcEngine(): Boolean {
        // The proxy is created before the engine so it can be given to RtcEngine.create; handlers
        // are added to it later through addRtcHandler.
        mRtcEventHandler = RtcEngineEventHandlerProxy()
        return try {
            rtcEngine = RtcEngine.create(application, appId, mRtcEventHandler)
            rtcEngine.enableVideo()
            rtcEngine.setChannelProfile(1)
            println("initRtcEngine done")
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 在子线程里设置声网视频管理器 和 美颜管理器
     */
    private fun initVideoCaptureAsync(authPath: ByteArray) {
        Thread(Runnable {
            // The beauty SDK is set up with the auth bytes before the preprocessor that wraps it
            // is built.
            FURenderer.setup(application, authPath)
            videoManager = CameraVideoManager(
                application,
                PreprocessorFaceUnity(
                    application
                )
            ) //美颜的FURenderer（管理器），是这里的PreprocessorFaceUnity挂出来的
            println("initVideoCaptureAsync done")
        }).start()
    }

    /**
     * 设置声网事件回调
     */
    fun addRtcHandler(handler: RtcEngineEventHandler) {
        mRtcEventHandler.addEventHandler(handler)
    }

    /**
     * 移除声网事件回调
     */
    fun removeRtcHandler(handler: RtcEngineEventHandler) {
        mRtcEventHandler.removeEventHandler(handler)
    }

    /**
     * 设置 本地视频流容器的布局
     */
    fun initLocalView(frameLayout: FrameLayout, faceUnityView: FaceUnityView? = null) {
        // On a capture error the camera is switched off through enableLocalVideo; the try block
        // swallows any exception from that path.
        videoManager.setCameraStateListener(object : VideoCapture.VideoCaptureStateListener {
            override fun onFirstCapturedFrame(width: Int, height: Int) {
            }

            override fun onCameraCaptureError(error: Int, msg: String) {
                try {
                    enableLocalVideo(false)
                } catch (e: Exception) {
                }
            }
        })
        // The cast expects the preprocessor passed in initVideoCaptureAsync, and the renderer it
        // exposes is then used for camera switching, orientation and surface events.
        mFURenderer = (videoManager.preprocessor as PreprocessorFaceUnity).fURenderer
        if (faceUnityView != null) {
            faceUnityView.setModuleManager(mFURenderer)
        }
        videoManager.setPictureSize(CAPTURE_WIDTH, CAPTURE_HEIGHT)
        videoManager.setFrameRate(CAPTURE_FRAME_RATE)
        videoManager.setFacing(0)
        videoManager.setLocalPreviewMirror(0)
        mLocalContainer = frameLayout
        val surfaceView =
            TextureView(frameLayout.context)
        // Adds the TextureView as child 0 with MATCH_PARENT in both directions; enableLocalVideo
        // later toggles the visibility of that first child.
        frameLayout.addView(surfaceView, -1, -1)
        // Posting sets the preview after the current UI message has run, which is after the view
        // has been added to the layout.
        frameLayout.post { videoManager.setLocalPreview(surfaceView) }
        // Makes the engine take frames from the custom consumer in place of its own camera
        // capture.
        rtcEngine.setVideoSource(RtcVideoConsumer())
    }

    /**
     * 设置 对方视频流容器的布局
     *
     * ps:add在setRemoteVideoView
     */
    fun initRemoteView(frameLayout: FrameLayout) {
        mRemoteViewContainer = frameLayout
    }

    /**
     * 加入channel
     */
    fun joinChannel(
        channelName: String,
        optionalUid: Int,
        enableLocalVideo: Boolean = true,
        enableLocalAudio: Boolean = true,
        beforeJoinChannel: () -> Unit = {}
    ) {
        // The encoder sends 640x360 at 24 fps in fixed portrait, so frames captured at
        // CAPTURE_WIDTH by CAPTURE_HEIGHT are scaled down before they are sent.
        rtcEngine.setVideoEncoderConfiguration(
            VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_640x360,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_24,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
            )
        )
        rtcEngine.setClientRole(1)
        // Both toggles run before the join; beforeJoinChannel comes after them, so the hook can
        // override them just before the engine joins.
        enableLocalVideo(enableLocalVideo)
        this.enableLocalAudio(enableLocalAudio)
        beforeJoinChannel()
        // A null token is passed, and optionalUid is given to the engine unchanged.
        rtcEngine.joinChannel(null, channelName, null, optionalUid)
    }

    fun switchCamera() {
        videoManager.switchCamera()
        // 在 0 和 1 之间切换前后摄像头
        mCameraFace = 1 - mCameraFace
        if (null != mFURenderer) {
            mFURenderer!!.onCameraChanged(mCameraFace, CameraUtils.getCameraOrientation(mCameraFace))
        }
    }

    /**
     * 开关摄像头
     */
    fun enableLocalVideo(isEnable: Boolean = true) {
        println("enableLocalVideo:\n" +
                "current:${this.isEnableVideo} change:$isEnable")
        // Example: when isInitVideo is true and video is already off, enableLocalVideo(false)
        // returns here without touching the engine or the camera.
        if (isInitVideo && this.isEnableVideo == isEnable) {
            println("nochange, return")
            return
        }
        isInitVideo = true
        isEnableVideo = isEnable
        try {
            rtcEngine.enableLocalVideo(isEnable)
            if (isEnable) {
                try {
                    videoManager.startCapture()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    // Assumes the local preview is child 0 of the container, as initLocalView adds
                    // it.
                    mLocalContainer?.getChildAt(0)?.visibility = View.VISIBLE
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            } else {
                try {
                    videoManager.stopCapture()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    mLocalContainer?.getChildAt(0)?.visibility = View.INVISIBLE
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 麦克风
     */
    fun enableLocalAudio(isEnable: Boolean = true) {
        println("enableLocalAudio:\n" +
                "current:${this.isEnableAudio} change:$isEnable")
        if (isInitAudio && this.isEnableAudio == isEnable) {
            println("nochange, return")
            return
        }
        isInitAudio = true

        isEnableAudio = isEnable
        try {
            rtcEngine.enableLocalAudio(isEnable)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun onActivityStart(activity: AppCompatActivity) {
        mFinished = false
        // The sensor manager is assigned only here, so onActivityStop must not run before
        // onActivityStart.
        mSensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        mSensorManager.registerListener(
            this,
            sensor,
            SensorManager.SENSOR_DELAY_NORMAL
        )
        if (null != mFURenderer) {
            // The renderer call is queued onto the renderer's own event queue, and the null check
            // is repeated inside because the field may be cleared before the event runs.
            mFURenderer!!.queueEvent {
                if (null != mFURenderer) {
                    mFURenderer!!.onSurfaceCreated()
                }
            }
        }
        if (activity is RtcEngineEventHandler) {
            addRtcHandler(activity)
        }
    }

    /**
     * Sets mFinished so a later onActivityStop skips turning capture and microphone off again; the
     * flag is never reset here, only in onActivityStart.
     */
    fun onActivityFinish(activity: AppCompatActivity) {
        mFinished = true
        if (null != mFURenderer) {
            if (!isEnableVideo) {
                // Capture is switched on before the destroy event is queued, and after this block
                // it is switched off again.
                enableLocalVideo(true)
            }

            val countDownLatch = CountDownLatch(1)
            mFURenderer?.queueEvent {
                if (null != mFURenderer) {
                    mFURenderer!!.onSurfaceDestroyed()
                }
                countDownLatch.countDown()
            }
            try {
                // Blocks the calling thread until the renderer has run onSurfaceDestroyed and
                // counted down the latch.
                countDownLatch.await()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        enableLocalVideo(false)
        enableLocalAudio(false)
        rtcEngine.leaveChannel()
        if (activity is RtcEngineEventHandler) {
            removeRtcHandler(activity)
        }
    }

    fun onActivityStop(activity: AppCompatActivity) {
        if (!mFinished) {
            try {
                enableLocalVideo(false)
                enableLocalAudio(false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // These flags are cleared without clearing isInitVideo or isInitAudio, so after a stop a
        // later enable(false) is skipped as no change, while an enable(true) reaches the engine.
        isEnableVideo = false
        isEnableAudio = false
        // Clearing the handler means later engine callbacks post nothing, so remote-view and toast
        // updates stop until setContext runs again.
        context = null
        handler = null
        // Resetting the uid lets the next decoding remote stream bind a new remote view.
        mRemoteUid = -1
        mSensorManager.unregisterListener(this)
    }

    /**
     * 设置 Context 和 handler
     * 给 提示语句的页面确定 和 子线程ui刷新使用
     * 页面放在了 context,要防止内存泄漏
     * 必须要 destroy 的时候设置为 null
     */
    fun setContext(context: Context?, handler: Handler?) {
        // Both values may be null; the callbacks below check for null before they post or show
        // toasts.
        this.context = context
        this.handler = handler
    }

    /**
     * 退出channel前 关掉摄像头和麦克风 集中在 这个方法里
     */
    fun leaveChannel() {
        try {
            // Each step has its own try block, so a failure in one still lets the next step and
            // the channel leave run.
            enableLocalVideo(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            enableLocalAudio(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            rtcEngine.leaveChannel()
        } catch (e: java.lang.Exception) {
        }
    }

    //region ************* rtc events start *************
    override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
        println("onJoinChannelSuccess:\n" +
                "channel:${channel},uid:${uid},elapsed:${elapsed}")
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        println("onUserJoined:\n" +
                "uid:${uid},elapsed:${elapsed}")
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        println("onUserOffline:\n" +
                "uid:${uid},reason:${reason}")
        // The view change is posted because this callback is not assumed to arrive on the UI
        // thread; with no handler set, the remote view is not cleared.
        handler?.post {
            onRemoteUserLeft()
        }
    }

    /*
        state: 0，STOPPED(停止)
                1，STARTING(开始)
                2，DECODING(解码)
                3，FROZEN(冻结)
                4，FAILED(失败)
        reason: 0，INTERNAL
                1，NETWORK_CONGESTION
                2，NETWORK_RECOVERY
                3，LOCAL_MUTED
                4，LOCAL_UNMUTED
                5，REMOTE_MUTED
                6，REMOTE_UNMUTED
                7，REMOTE_OFFLINE
     */
    override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        println("onRemoteVideoStateChanged:\n" +
                "uid:${uid},status:${state},reason:${reason},elapsed:${elapsed}\n" +
                "mRemoteUid:${mRemoteUid},handler:${handler}")
        // A decoding stream is bound only when a Handler is present; otherwise mRemoteUid stays
        // -1, so a later decoding event can still bind it.
        if (mRemoteUid == -1 && state == 2) {
            val h = handler
            if (h != null) {
                mRemoteUid = uid
                h.post {
                    setRemoteVideoView(uid)
                }
            }
        } else {
            // These branches do not compare uid with mRemoteUid, so they toggle child 0 of the
            // remote container whichever remote user sent the event.
            if (state == 0 && reason == 5) {
                handler?.post {
                    if (showToastWhenStateChanged && context != null) {
                        Toast.makeText(context, "对方关闭了摄像头", Toast.LENGTH_SHORT).show()
                    }
                    try {
                        mRemoteViewContainer?.getChildAt(0)?.visibility = View.INVISIBLE
                    } catch (e: java.lang.Exception) {
                    }
                }
            } else if (state == 2 && reason == 6) {
                handler?.post {
                    if (showToastWhenStateChanged && context != null) {
                        Toast.makeText(context, "对方打开了摄像头", Toast.LENGTH_SHORT).show()
                    }
                    try {
                        mRemoteViewContainer?.getChildAt(0)?.visibility = View.VISIBLE
                    } catch (e: java.lang.Exception) {
                    }
                }
            }
        }
    }

    override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        println("onRemoteAudioStateChanged:\n" +
                "uid:${uid},status:${state},reason:${reason},elapsed:${elapsed}\n" +
                "mRemoteUid:${mRemoteUid},handler:${handler}")


        // Audio events only show toasts; remote audio state does not change any view.
        if (state == 0 && reason == 5) {
            handler?.post {
                if (showToastWhenStateChanged && context != null) {
                    Toast.makeText(context, "对方关闭了麦克风", Toast.LENGTH_SHORT).show()
                }
            }
        } else if (state == 2 && reason == 6) {
            handler?.post {
                if (showToastWhenStateChanged && context != null) {
                    Toast.makeText(context, "对方打开了麦克风", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    //endregion

    //region ************* private method *************
    /**
     * 设置对方的画布
     * 是个添加视图的操作，此时添加SurfaceView
     */
    private fun setRemoteVideoView(uid: Int) {
        // If context or the container is missing, no view is created, while the caller has already
        // stored mRemoteUid.
        if (context != null && mRemoteViewContainer != null) {
            println("setRemoteVideoView:$uid")
            val surfaceView = RtcEngine.CreateRendererView(context)
            // The renderer view is bound to this uid with hidden render mode before it is added to
            // the container.
            rtcEngine.setupRemoteVideo(VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_HIDDEN, uid))
            mRemoteViewContainer?.addView(surfaceView)
        }
    }

    /**
     * 对方离开了channel（掉线也算）
     * 清除对方的画布，清除mRemoteUid（如果要再次收到，就会走向setRemoteVideoView）
     */
    private fun onRemoteUserLeft() {
        // After this reset, the next remote stream that reaches the decoding state goes through
        // setRemoteVideoView again.
        mRemoteUid = -1
        mRemoteViewContainer?.removeAllViews()
    }

    /**
     * 手机转向检测
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            x = event.values[0]
            y = event.values[1]
            // Readings below 3 on both axes are ignored, which keeps the last orientation sent
            // while the device lies flat. Example: x=9.5 and y=0.4 make x dominant and positive,
            // so 0 is sent; x=-0.2 and y=9.8 send 90.
            if (abs(x) > 3 || abs(y) > 3) {
                if (abs(x) > abs(y)) {
                    if (x > 0) {
                        mFURenderer?.onDeviceOrientationChanged(0)
                    } else {
                        mFURenderer?.onDeviceOrientationChanged(180)
                    }
                } else {
                    if (y > 0) {
                        mFURenderer?.onDeviceOrientationChanged(90)
                    } else {
                        mFURenderer?.onDeviceOrientationChanged(270)
                    }
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
