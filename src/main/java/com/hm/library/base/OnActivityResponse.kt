/*
 * Callback set receiving a BaseActivity's create, post-create, resume, pause, destroy,
 * state-saving and finish events.
 */
package com.hm.library.base

import android.os.Bundle

interface OnActivityResponse {
    fun onCreate(activity: BaseActivity, savedInstanceState: Bundle?)
    fun onPostCreate(activity: BaseActivity, savedInstanceState: Bundle?)
    fun onResume(activity: BaseActivity)
    fun onPause(activity: BaseActivity)
    fun onDestroy(activity: BaseActivity)
    fun onSaveInstanceState(savedInstanceState: Bundle?)
    fun finish(activity: BaseActivity)
}
