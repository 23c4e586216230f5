/*
 * Shows three switches for call notification, sound and vibration, backed by App.canNotify,
 * App.canSound and App.canVibrate. Each tap flips one flag, saves it with Cacher under its App
 * key, and then redraws all three icons through refreshUI, so the images follow the flags in App.
 */
package com.ralnevan.chujian.ui.activity.mine.setting

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import com.hm.library.app.Cacher
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.then
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App

class NotifySettingsActivity : BaseActivity() {

    override fun setUIParams() {
        setHideActionBar(false)
        setStatusBarBgColor(Color.WHITE)
        layoutResID = R.layout.activity_settings_notify
    }

    override fun initUI() {
        setTitle("来电通知提醒")

        bindClicker(R.id.layout_notify, R.id.layout_sound, R.id.layout_vibrate)

        refreshUI()

        super.initUI()
    }

    override fun refreshUI() {
        // The then call gives the on icon when the flag is true and null otherwise, so the elvis
        // operator picks the off icon.
        findViewById<ImageView>(R.id.iv_notify).setImageResource(App.canNotify.then(R.mipmap.icon_switch_on_normal) ?: R.mipmap.icon_switch_off_normal)
        findViewById<ImageView>(R.id.iv_sound).setImageResource(App.canSound.then(R.mipmap.icon_switch_on_normal) ?: R.mipmap.icon_switch_off_normal)
        findViewById<ImageView>(R.id.iv_vibrate).setImageResource(App.canVibrate.then(R.mipmap.icon_switch_on_normal) ?: R.mipmap.icon_switch_off_normal)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.layout_notify -> {
                App.canNotify = !App.canNotify
                Cacher.set(App.key_canNotify, App.canNotify)
            }
            R.id.layout_sound -> {
                App.canSound = !App.canSound
                Cacher.set(App.key_canSound, App.canSound)
            }
            R.id.layout_vibrate -> {
                App.canVibrate = !App.canVibrate
                Cacher.set(App.key_canVibrate, App.canVibrate)
            }
        }
        // This runs after every click, even on an unknown id, so the icons are always redrawn from
        // the current flags.
        refreshUI()
    }
}
