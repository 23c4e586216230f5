// A stand-in for the Shanyan (253) one-key login SDK, written from the app's callers
// (com/hm/onekey/login/OneKeyLoginController.kt, config/OneKeyLoginConfig.kt, ui/activity/welcome/LogoActivity.kt).
// Click listener of a custom view on the auth page (the app passes null).
package com.chuanglan.shanyan_sdk.listener;

import android.content.Context;
import android.view.View;

public interface ShanYanCustomInterface {
    void onClick(Context context, View view);
}
