// A stand-in for the OpenInstall SDK, written from the app's callers (app/App.kt, ui/activity/welcome/LogoActivity.kt).
package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;

public abstract class AppInstallAdapter {
    public abstract void onInstall(AppData appData);
}
