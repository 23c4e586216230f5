// A stand-in for the Shanyan (253) one-key login SDK, written from the app's callers
// (com/hm/onekey/login/OneKeyLoginController.kt, config/OneKeyLoginConfig.kt, ui/activity/welcome/LogoActivity.kt).
package com.chuanglan.shanyan_sdk.listener;

public interface OpenLoginAuthListener {
    void getOpenLoginAuthStatus(int code, String result);
}
