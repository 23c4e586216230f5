// A stand-in for com.hjq.toast.ToastUtils, written from the app's callers: one platform Toast
// whose view is the layout set with setView (a TextView by default); show puts the text in the
// view itself if it is a TextView, else in its android:id/message, else in its first TextView.
// A call off the main thread is posted to the main looper.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public final class ToastUtils {
    private static Application application;
    private static View view;

    private ToastUtils() { }

    public static void init(Application app) {
        application = app;
        view = new TextView(app);
    }

    public static void setView(int layoutId) {
        view = LayoutInflater.from(application).inflate(layoutId, null);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> V getView() { return (V) view; }

    public static void show(CharSequence text) {
        if (application == null) throw new IllegalStateException("ToastUtils has not been initialized");
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> show(text));
            return;
        }
        TextView message = findMessageView(view);
        if (message != null) message.setText(text);
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        Toast toast = Toast.makeText(application, text, text != null && text.length() > 20 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    private static TextView findMessageView(View v) {
        if (v instanceof TextView) return (TextView) v;
        View byId = v.findViewById(android.R.id.message);
        if (byId instanceof TextView) return (TextView) byId;
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findMessageView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
