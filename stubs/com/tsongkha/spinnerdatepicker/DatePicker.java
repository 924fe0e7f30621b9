/*
 * Stand-in for the spinner date picker library, which no registry reachable here serves.
 * Written from its caller (Settings): the platform's own DatePicker, in spinner mode.
 */
package com.tsongkha.spinnerdatepicker;

import android.content.Context;

public class DatePicker extends android.widget.DatePicker {

    DatePicker(Context context) {
        // Widget.DatePicker is the platform style whose mode is spinner.
        super(context, null, 0, android.R.style.Widget_DatePicker);
        setSpinnersShown(true);
        setCalendarViewShown(false);
    }
}
