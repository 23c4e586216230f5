// A stand-in for Glide's entry point (com.bumptech.glide.Glide), written from the app's callers.
// Loads only local content (resource ids, files, bytes) and never touches the network.
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

public final class Glide {
    private Glide() { }

    public static RequestManager with(Context context) { return new RequestManager(context); }

    public static RequestManager with(Activity activity) {
        if (activity.isDestroyed()) throw new IllegalArgumentException("You cannot start a load for a destroyed activity");
        return new RequestManager(activity);
    }

    public static RequestManager with(View view) { return new RequestManager(view.getContext()); }

    public static RequestManager with(Fragment fragment) {
        Context context = fragment.getContext();
        if (context == null) throw new NullPointerException("You cannot start a load on a fragment before it is attached");
        return new RequestManager(context);
    }
}
