/*
 * Shows an action sheet with two server environments and two platforms, with the current choice of
 * each in blue. Each item clears the cache, writes back the environment mode and platform, shows a
 * tip and exits the app after a delay.
 */
package com.ralnevan.chujian.ui.activity.welcome

import android.graphics.Color
import android.view.View
import com.hm.library.app.Cacher
import com.hm.library.app.Config
import com.hm.library.expansion.then
import com.hm.library.ui.resource.view.ActionSheetDialog
import com.ralnevan.chujian.app.App

/**
 * Lets the user switch server environment and platform; the app exits so the
 * choice takes effect on the next start.
 */
suspend fun LogoActivity.showEnvDialog(view: View) {
    // Saved before any item runs because Cacher.clear() wipes the cache; each listener writes
    // these back so only one setting changes.
    val mode = Config.Mode
    val defaultPlat = App.defaultPlat
    ActionSheetDialog(this).builder()
        .setTitle("环境配置")
        .addSheetItem("线上环境 api.service.example"
            , (Config.Mode == 1) then Color.BLUE ?: Color.GRAY
            , ActionSheetDialog.OnSheetItemClickListener {
                // Clearing first means only debug_mode and the platform key survive the switch.
                Cacher.clear()
                Cacher.set("debug_mode", 1)
                Cacher.set(App.key_plat, defaultPlat)
                showTipsSuccess("切换成功，请重新打开")
                // The 3000 ms delay gives the tip time to be seen before the process exits.
                runDelayed({ App.instance.exit() }, 3000)
            })
        .addSheetItem("测试环境 napi.service.example"
            , (Config.Mode == 2) then Color.BLUE ?: Color.GRAY
            , ActionSheetDialog.OnSheetItemClickListener {
                Cacher.clear()
                Cacher.set("debug_mode", 2)
                Cacher.set(App.key_plat, defaultPlat)
                showTipsSuccess("切换成功，请重新打开")
                runDelayed({ App.instance.exit() }, 3000)
            })
        .addSheetItem("陌对 1"
            , (App.defaultPlat == 1) then Color.BLUE ?: Color.GRAY
            , ActionSheetDialog.OnSheetItemClickListener {
                Cacher.clear()
                // Platform items keep the captured environment mode and change only the platform
                // value.
                Cacher.set("debug_mode", mode)
                Cacher.set(App.key_plat, 1)
                showTipsSuccess("切换成功，请重新打开")
                runDelayed({ App.instance.exit() }, 3000)
            })
        .addSheetItem("陌呼 3"
            , (App.defaultPlat == 3) then Color.BLUE ?: Color.GRAY
            , ActionSheetDialog.OnSheetItemClickListener {
                Cacher.clear()
                Cacher.set("debug_mode", mode)
                Cacher.set(App.key_plat, 3)
                showTipsSuccess("切换成功，请重新打开")
                runDelayed({ App.instance.exit() }, 3000)
            }).show()
}
