/*
 * Stand-in for the spinner date picker library, which no registry reachable here serves.
 * Written from its caller (Settings): a dialog holding the spinner DatePicker; OK reports the
 * picked date with a zero-based month, as Calendar.MONTH counts it.
 */
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;

public class DatePickerDialog extends AlertDialog {

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    DatePickerDialog(Context context, OnDateSetListener callback, int year, int monthOfYear, int dayOfMonth) {
        super(context);
        DatePicker picker = new DatePicker(context);
        picker.updateDate(year, monthOfYear, dayOfMonth);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) ->
                callback.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialog, which) -> dialog.cancel());
    }
}
