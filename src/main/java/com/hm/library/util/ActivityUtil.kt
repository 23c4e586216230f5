/*
 * Lifecycle callback singleton that tracks which activity is in front and how many are alive. It
 * logs every callback and updates shared fields along the way. It receives events only once
 * registered through Application.registerActivityLifecycleCallbacks.
 */
package com.hm.library.util

import android.app.Activity
import android.app.Application
import android.os.Bundle

object ActivityUtil : Application.ActivityLifecycleCallbacks {

    /**
     * Incremented on create and decremented on destroy, so it counts activities that have been
     * created but not yet destroyed.
     */
    private var activityCount = 0

    /**
     * The localClassName of the last resumed activity. Unlike foregroundActivity, it is not
     * cleared on pause.
     */
    var currentActivity: String? = null

    var foregroundActivity: String? = null
    @JvmName("foregroundActivityName") fun getForegroundActivity(): String? = foregroundActivity

    /**
     * True only between a resume and the next pause, so it is briefly false while one activity
     * hands over to another.
     */
    fun isForeground(): Boolean {
        return !TextUtil.isEmpty(foregroundActivity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        println("onActivityCreated\n" + activity.localClassName)

        activityCount ++

    }
    override fun onActivityStarted(activity: Activity) {
        println("onActivityStarted\n" + activity.localClassName)
    }

    override fun onActivityResumed(activity: Activity) {
        println("onActivityResumed\n" + activity.localClassName)

        currentActivity = activity.localClassName
        foregroundActivity = activity.localClassName

    }

    override fun onActivityPaused(activity: Activity) {
        println("onActivityPaused\n" + activity.localClassName)

        foregroundActivity = null
    }

    override fun onActivityStopped(activity: Activity) {
        println("onActivityStopped\n" + activity.localClassName)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        println("onActivitySaveInstanceState\n" + activity.localClassName)
    }

    override fun onActivityDestroyed(activity: Activity) {
        println("onActivityDestroyed\n" + activity.localClassName)

        activityCount --

    }

}
