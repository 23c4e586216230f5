/*
 * Tracks live activities in a process-wide list without duplicates, plus a pointer to the current
 * one, so activities can be finished by class name, all together, or all except one.
 * finishActivity, finishAll and finishOther skip BaseActivity instances whose keepResident is
 * true. finishAllNoKeepResident finishes every activity that is not already finishing. Activities
 * register through addActivity or setCurrentActivity, and removeActivity moves the current pointer
 * to the last remaining entry. Exceptions in these operations are swallowed.
 */
package com.hm.library.app

import android.app.Activity
import com.hm.library.base.BaseActivity

object HMActivityManager {
    var mActivityList: MutableList<Activity> = ArrayList()

    private var mCurrentActivity: Activity? = null

    fun addActivity(activity: Activity) {
        if (!mActivityList.contains(activity)) {
            mActivityList.add(activity)
        }
    }

    /**
     * Handles only the first unfinished activity whose class name matches. The finished activity
     * stays in the list until removeActivity, and the current pointer moves to the last list
     * entry.
     */
    fun finishActivity(targetActivityName: String) {
        try {
            for (activity in mActivityList) {
                if (targetActivityName == activity.javaClass.name && !activity.isFinishing) {

                    if (activity is BaseActivity) {
                        if (!activity.keepResident) {
                            activity.finish()
                        }
                    } else {
                        activity.finish()
                    }
                    mCurrentActivity = mActivityList.last()
                    return
                }
            }
        } catch (e: Exception) {
        }
    }

    fun removeActivity(activity: Activity) {
        mActivityList.remove(activity)

        try {
            // last() throws on an empty list, and the catch then leaves mCurrentActivity pointing
            // at the removed activity.
            mCurrentActivity = mActivityList.last()
        } catch (e: Exception) {
        }
    }

    fun setCurrentActivity(activity: Activity) {
        if (!mActivityList.contains(activity)) {
            addActivity(activity)
        }
        mCurrentActivity = activity
    }

    /**
     * The JvmName keeps this property's getter from clashing with the explicit getCurrentActivity
     * method.
     */
    @get:JvmName("currentActivityProperty") val currentActivity: Activity? get() = getCurrentActivity()
    fun getCurrentActivity(): Activity? {
        return mCurrentActivity
    }

    fun finishAll() {
        try {
            for (activity in mActivityList) {
                if (!activity.isFinishing) {
                    if (activity is BaseActivity) {
                        if (!activity.keepResident) {
                            activity.finish()
                        }
                    } else {
                        activity.finish()
                    }
                }
            }
            // The list is emptied even of resident activities that were left running, so they are
            // no longer tracked.
            mActivityList.clear()
        } catch (e: Exception) {
        }
    }

    fun finishAllNoKeepResident() {
        try {
            for (activity in mActivityList) {
                if (!activity.isFinishing) {
                    activity.finish()
                }
            }
            mActivityList.clear()
        } catch (e: Exception) {
            if (HMApp.debugMode) e.printStackTrace()
        }
    }

    fun finishOther(self: Activity) {
        try {
            // Walks by index, and a failed read leaves activity null, which skips that slot.
            for (i in 0..mActivityList.size - 1) {

                var activity: Activity? = null
                try {
                    activity = mActivityList[i]
                } catch (e: Exception) {}

                // Comparison is by localClassName, so every instance of self's class is spared,
                // not only self. The list is then reset to hold self alone.
                if (activity?.localClassName != self.localClassName) {
                    if (activity != null)
                        if (!activity.isFinishing) {
                            if (activity is BaseActivity) {
                                if (!activity.keepResident) {
                                    activity.finish()
                                }
                            } else {
                                activity.finish()
                            }
                        }
                }
            }
            mActivityList.clear()
            addActivity(self)
        } catch (e: Exception) {
            if (HMApp.debugMode) e.printStackTrace()
        }
    }
}
