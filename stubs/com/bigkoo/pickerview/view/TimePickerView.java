// A stand-in for com.bigkoo.pickerview.view.TimePickerView, written from the app's callers:
// shows the custom layout in a dialog (columns not in the type array are hidden) and hands back
// the set date, else now, kept inside the range.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;

public class TimePickerView {
    private final TimePickerBuilder options;
    private Dialog dialog;
    private View contentView;

    public TimePickerView(TimePickerBuilder options) {
        this.options = options;
        if (options.layoutRes != 0) {
            contentView = LayoutInflater.from(options.context).inflate(options.layoutRes, null);
            int id = options.context.getResources().getIdentifier("timepicker", "id", options.context.getPackageName());
            View picker = id != 0 ? contentView.findViewById(id) : null;
            if (picker instanceof ViewGroup) {
                ViewGroup columns = (ViewGroup) picker;
                for (int i = 0; i < columns.getChildCount() && i < options.type.length; i++) {
                    columns.getChildAt(i).setVisibility(options.type[i] ? View.VISIBLE : View.GONE);
                }
            }
            if (options.customListener != null) options.customListener.customLayout(contentView);
        }
    }

    public void show() {
        if (dialog == null) {
            dialog = new Dialog(options.context);
            dialog.setCanceledOnTouchOutside(options.outSideCancelable);
            if (contentView != null) dialog.setContentView(contentView);
        }
        dialog.show();
    }

    public boolean isShowing() { return dialog != null && dialog.isShowing(); }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    public void returnData() {
        Calendar c = options.date != null ? (Calendar) options.date.clone() : Calendar.getInstance();
        if (options.startDate != null && c.before(options.startDate)) c = (Calendar) options.startDate.clone();
        if (options.endDate != null && c.after(options.endDate)) c = (Calendar) options.endDate.clone();
        if (options.listener != null) options.listener.onTimeSelect(c.getTime(), null);
    }
}
