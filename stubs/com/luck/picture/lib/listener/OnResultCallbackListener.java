// A stand-in for com.luck.picture.lib.listener.OnResultCallbackListener, written from the app's callers.
package com.luck.picture.lib.listener;

import java.util.List;

public interface OnResultCallbackListener<T> {
    void onResult(List<T> result);

    void onCancel();
}
