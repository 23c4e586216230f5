/*
 * Callable that exits the app through App.instance.exit() when invoked.
 */
package com.ralnevan.chujian.ui.activity.welcome

import com.ralnevan.chujian.app.App

internal object ExitApp : () -> Unit {
    override fun invoke() {
        App.instance.exit()
    }
}
