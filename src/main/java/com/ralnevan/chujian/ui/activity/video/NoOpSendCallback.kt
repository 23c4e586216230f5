package com.ralnevan.chujian.ui.activity.video

// Send result callback that ignores the result
internal val NoOpSendCallback = { _: Boolean -> }
