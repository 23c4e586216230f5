// A stand-in for the Shanyan (253) one-key login SDK, written from the app's callers
// (com/hm/onekey/login/OneKeyLoginController.kt, config/OneKeyLoginConfig.kt, ui/activity/welcome/LogoActivity.kt).
// There is no carrier network here. init succeeds (1022, the SDK is ready). This device's phone number is the
// system property onekey.phone: when it is set, pre-fetching the number succeeds (1022) and the auth page
// opens (1000) and logs in at once, as if the user pressed its button (1000 with the token "onekey-" + number,
// which the replacement server's /login/smartRegister maps back to the number). With none set, both fail with
// code 1023, "one-key login is not available on this device", so the app's failure paths run.
// Callbacks come through the main looper. What the app asked is recorded.
package com.chuanglan.shanyan_sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.chuanglan.shanyan_sdk.listener.GetPhoneInfoListener;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;
import com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener;
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig;

public class OneKeyLoginManager {
    public static final int NOT_AVAILABLE = 1023;
    static final String NOT_AVAILABLE_MSG = "one-key login is not available on this device (no carrier network)";
    private static final OneKeyLoginManager INSTANCE = new OneKeyLoginManager();

    public volatile String appId;
    public volatile ShanYanUIConfig authThemeConfig;
    public volatile int authPageRequests;

    public static OneKeyLoginManager getInstance() { return INSTANCE; }

    public void init(Context context, String appId, InitListener listener) {
        this.appId = appId;
        new Handler(Looper.getMainLooper()).post(() -> listener.getInitStatus(1022, "{\"message\":\"init ok\"}"));
    }

    /** This device's phone number (system property onekey.phone), or "" when it has none. */
    static String phone() { return System.getProperty("onekey.phone", ""); }

    public void getPhoneInfo(GetPhoneInfoListener listener) {
        boolean ok = !phone().isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> listener.getPhoneInfoStatus(ok ? 1022 : NOT_AVAILABLE, ok ? "{\"message\":\"ok\"}" : NOT_AVAILABLE_MSG));
    }

    public void setAuthThemeConfig(ShanYanUIConfig config) { authThemeConfig = config; }

    public void openLoginAuth(boolean isFinish, OpenLoginAuthListener authListener, OneKeyLoginListener loginListener) {
        authPageRequests++;
        String phone = phone();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (phone.isEmpty()) { authListener.getOpenLoginAuthStatus(NOT_AVAILABLE, NOT_AVAILABLE_MSG); return; }
            authListener.getOpenLoginAuthStatus(1000, "{\"message\":\"auth page opened\"}");
            loginListener.getOneKeyLoginStatus(1000, "{\"token\":\"onekey-" + phone + "\"}");
        });
    }

    public void finishAuthActivity() {}

    public void removeAllListener() {}
}
