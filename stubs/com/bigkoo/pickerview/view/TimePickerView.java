// A stand-in for com.bigkoo.pickerview.view.TimePickerView, written from the app's callers:
// shows the custom layout in a dialog; its timepicker columns not in the type array are hidden,
// and the year, month and day columns (NumberPickers) let the user choose that part of the date
// inside the range, starting from the set date, else now. returnData hands back the date the
// wheels show.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;

public class TimePickerView {
    private static final String[] WHEELS = {"year", "month", "day"};
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH};

    private final TimePickerBuilder options;
    private final Calendar chosen;
    private final NumberPicker[] wheels = new NumberPicker[WHEELS.length];
    private Dialog dialog;
    private View contentView;

    public TimePickerView(TimePickerBuilder options) {
        this.options = options;
        chosen = options.date != null ? (Calendar) options.date.clone() : Calendar.getInstance();
        clamp();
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
            for (int i = 0; i < WHEELS.length; i++) {
                View wheel = contentView.findViewById(options.context.getResources().getIdentifier(WHEELS[i], "id", options.context.getPackageName()));
                if (!(wheel instanceof NumberPicker)) continue;
                final int field = i;
                wheels[i] = (NumberPicker) wheel;
                wheels[i].setWrapSelectorWheel(false);
                wheels[i].setOnValueChangedListener((p, old, value) -> choose(field, value));
            }
            showChosen();
            if (options.customListener != null) options.customListener.customLayout(contentView);
        }
    }

    /** The user turned wheel [i] to [value]: the date takes it, kept a real day inside the range. */
    private void choose(int i, int value) {
        int day = chosen.get(Calendar.DAY_OF_MONTH);
        chosen.set(Calendar.DAY_OF_MONTH, 1);
        chosen.set(FIELDS[i], i == 1 ? value - 1 : value);
        if (FIELDS[i] != Calendar.DAY_OF_MONTH) chosen.set(Calendar.DAY_OF_MONTH, Math.min(day, chosen.getActualMaximum(Calendar.DAY_OF_MONTH)));
        clamp();
        showChosen();
    }

    private void clamp() {
        if (options.startDate != null && chosen.before(options.startDate)) chosen.setTimeInMillis(options.startDate.getTimeInMillis());
        if (options.endDate != null && chosen.after(options.endDate)) chosen.setTimeInMillis(options.endDate.getTimeInMillis());
    }

    /** Each wheel offers the values the range allows with the parts before it, and shows the chosen one. */
    private void showChosen() {
        Calendar start = options.startDate, end = options.endDate;
        int year = chosen.get(Calendar.YEAR), month = chosen.get(Calendar.MONTH);
        boolean fromStart = start != null && year == start.get(Calendar.YEAR), toEnd = end != null && year == end.get(Calendar.YEAR);
        int[][] bounds = {
            {start != null ? start.get(Calendar.YEAR) : 1900, end != null ? end.get(Calendar.YEAR) : 2100},
            {fromStart ? start.get(Calendar.MONTH) + 1 : 1, toEnd ? end.get(Calendar.MONTH) + 1 : 12},
            {fromStart && month == start.get(Calendar.MONTH) ? start.get(Calendar.DAY_OF_MONTH) : 1,
                toEnd && month == end.get(Calendar.MONTH) ? end.get(Calendar.DAY_OF_MONTH) : chosen.getActualMaximum(Calendar.DAY_OF_MONTH)}};
        for (int i = 0; i < WHEELS.length; i++) {
            if (wheels[i] == null) continue;
            wheels[i].setMinValue(0);
            wheels[i].setMaxValue(bounds[i][1]);
            wheels[i].setMinValue(bounds[i][0]);
            wheels[i].setValue(chosen.get(FIELDS[i]) + (i == 1 ? 1 : 0));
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

    /** Confirms what the wheels show now. */
    public void returnData() {
        int[] values = new int[WHEELS.length];
        for (int i = 0; i < WHEELS.length; i++) values[i] = wheels[i] == null ? 0 : wheels[i].getValue();
        for (int i = 0; i < WHEELS.length; i++) {
            if (wheels[i] != null && values[i] != chosen.get(FIELDS[i]) + (i == 1 ? 1 : 0)) choose(i, values[i]);
        }
        if (options.listener != null) options.listener.onTimeSelect(chosen.getTime(), null);
    }
}
