// A stand-in for com.bigkoo.pickerview.listener.CustomListener, written from the app's callers.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
