// A stand-in for com.labo.kaji.relativepopupwindow.RelativePopupWindow, written from the app's
// callers: a PopupWindow shown below its anchor, shifted by the given offsets.
package com.labo.kaji.relativepopupwindow;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public class RelativePopupWindow extends PopupWindow {
    public RelativePopupWindow(Context context) { super(context); }

    public void showOnAnchor(View anchor, int vertPos, int horizPos, boolean fitInScreen) {
        showOnAnchor(anchor, vertPos, horizPos, 0, 0, fitInScreen);
    }

    public void showOnAnchor(View anchor, int vertPos, int horizPos, int x, int y, boolean fitInScreen) {
        setClippingEnabled(!fitInScreen);
        showAsDropDown(anchor, x, y);
    }
}
