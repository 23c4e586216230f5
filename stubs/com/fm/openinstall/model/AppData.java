// A stand-in for the OpenInstall SDK, written from the app's callers (app/App.kt, ui/activity/welcome/LogoActivity.kt).
// Install/wake-up data: the channel and the custom data (a JSON text) the link carried.
package com.fm.openinstall.model;

public class AppData {
    private final String channel = "";
    private final String data = "";

    public String getChannel() { return channel; }
    public String getData() { return data; }

    @Override public String toString() { return "AppData{channel='" + channel + "', data='" + data + "'}"; }
}
