// A stand-in for the Shanyan (253) one-key login SDK, written from the app's callers
// (com/hm/onekey/login/OneKeyLoginController.kt, config/OneKeyLoginConfig.kt, ui/activity/welcome/LogoActivity.kt).
// The auth page's look. No auth page is shown here, so the builder keeps nothing but the custom views.
package com.chuanglan.shanyan_sdk.tool;

import android.graphics.drawable.Drawable;
import android.view.View;
import com.chuanglan.shanyan_sdk.listener.ShanYanCustomInterface;
import java.util.ArrayList;
import java.util.List;

public class ShanYanUIConfig {
    public final List<View> customViews;

    private ShanYanUIConfig(List<View> customViews) { this.customViews = customViews; }

    public static class Builder {
        private final List<View> customViews = new ArrayList<>();

        /**
         * Every setter from here to setPrivacyGravityHorizontalCenter ignores its argument and
         * only returns the builder, whereas the real Shanyan builder keeps each setting for the
         * auth page it draws.
         */
        public Builder setFullScreen(boolean b) { return this; }
        public Builder setStatusBarHidden(boolean b) { return this; }
        public Builder setStatusBarColor(int color) { return this; }
        public Builder setLightColor(boolean b) { return this; }
        public Builder setDialogDimAmount(float f) { return this; }
        public Builder setAuthNavHidden(boolean b) { return this; }
        public Builder setLogoHidden(boolean b) { return this; }
        public Builder setSloganHidden(boolean b) { return this; }
        public Builder setNumberColor(int color) { return this; }
        public Builder setNumFieldOffsetY(int y) { return this; }
        public Builder setNumberSize(int size) { return this; }
        public Builder setLogBtnText(String text) { return this; }
        public Builder setLogBtnImgPath(Drawable d) { return this; }
        public Builder setLogBtnHeight(int h) { return this; }
        public Builder setLogBtnWidth(int w) { return this; }
        public Builder setLogBtnOffsetY(int y) { return this; }
        public Builder setAppPrivacyOne(String name, String url) { return this; }
        public Builder setAppPrivacyTwo(String name, String url) { return this; }
        public Builder setAppPrivacyColor(int base, int link) { return this; }
        public Builder setPrivacyText(String a, String b, String c, String d, String e) { return this; }
        public Builder setPrivacyOffsetY(int y) { return this; }
        public Builder setPrivacyState(boolean b) { return this; }
        public Builder setCheckBoxHidden(boolean b) { return this; }
        public Builder setPrivacyOffsetGravityLeft(boolean b) { return this; }
        public Builder setUncheckedImgPath(Drawable d) { return this; }
        public Builder setCheckedImgPath(Drawable d) { return this; }
        public Builder setPrivacySmhHidden(boolean b) { return this; }
        public Builder setPrivacyTextSize(int size) { return this; }
        public Builder setOperatorPrivacyAtLast(boolean b) { return this; }
        public Builder setPrivacyGravityHorizontalCenter(boolean b) { return this; }

        /**
         * Only the view is kept: the finish flag, the type and the click listener are dropped, so
         * in this stub no click on the view is ever reported.
         */
        public Builder addCustomView(View view, boolean finish, boolean type, ShanYanCustomInterface listener) {
            customViews.add(view);
            return this;
        }

        public ShanYanUIConfig build() { return new ShanYanUIConfig(new ArrayList<>(customViews)); }
    }
}
