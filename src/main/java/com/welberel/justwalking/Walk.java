/*
 * Inflates one list row that shows a walk's start time, step count, distance and energy, in metric
 * or imperial units.
 */
package com.welberel.justwalking;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Walk extends LinearLayout {

    Walk(Context context, Walks walk, boolean metric) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Without an inflater the row stays empty and no fields are filled.
        if (inflater == null)
            return;

        inflater.inflate(R.layout.walk, this);

        TextView date = findViewById(R.id.date);
        TextView steps = findViewById(R.id.steps);
        TextView kj = findViewById(R.id.kj);
        TextView distance = findViewById(R.id.distance);

        String temp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(walk.startTime));
        date.setText(temp);

        DecimalFormat form = new DecimalFormat("#,##0");

        steps.setText(form.format(walk.steps));

        distance.setText(getDistance(walk, metric));

        kj.setText(calckj(walk, metric));

    }


    String getDistance(final Walks walk, boolean metric) {
        // Stride is in centimetres, so /100 gives metres and /1000 gives kilometres: 10000 steps
        // at 73 cm make 7.30 km, or 4.54 mi after the mile factor.
        double distance = walk.steps * walk.stride / 100 / 1000;
        DecimalFormat format = new DecimalFormat("0.00");
        String temp = format.format(distance) + "km";
        if (!metric) {
            distance = distance * 0.621371;
            temp = format.format(distance) + "mi";
        }

        return temp;
    }

    private String calckj(final Walks walk, boolean metric) {
        DecimalFormat format = new DecimalFormat("#,##0");
        String temp = format.format(Common.getKJ(walk)) + "kj";
        if (!metric) {
            // Divides by 4.1848 and labels the result "cal", so 1000 kJ shows as "239cal".
            double cal = Common.getKJ(walk) / 4.1848;
            temp = format.format(cal) + "cal";
        }
        return temp;
    }

}
