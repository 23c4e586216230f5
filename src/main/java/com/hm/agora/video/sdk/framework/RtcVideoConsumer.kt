package com.hm.agora.video.sdk.framework

import io.agora.rtc.mediaio.IVideoSource

/**
 * The engine's video source: the frames come from the capture module, not the engine's camera.
 */
class RtcVideoConsumer : IVideoSource
