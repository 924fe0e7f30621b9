/*
 * Lets the user view and edit stride, height, weight, birth date, gender and units, then checks
 * and stores them. onCreate fills the fields from saved preferences, showing inches and pounds
 * when myService is not metric, and switchUnits converts the shown numbers when the metric switch
 * flips. The save button turns each value back into centimetres and kilograms, checks its range,
 * writes the static fields on myService and the preferences, broadcasts a refresh and closes the
 * screen. The birth date comes from a spinner date picker whose result reaches myCalendar, myDOB
 * and the dob field through onDateSet.
 */
package com.welberel.justwalking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class Settings extends Activity implements DatePickerDialog.OnDateSetListener {

    /**
     * Starts at the current moment. doDOB takes it as the base for the default picker date, and
     * onDateSet overwrites its day, month and year so that updateLabel can format the chosen day.
     */
    final Calendar myCalendar = Calendar.getInstance();
    private Common common;
    private EditText weight, height, stride, dob;
    private RadioButton genderM;
    /**
     * Milliseconds since the epoch of the saved or picked birth date, or -1 when there is none; it
     * only sets where the picker opens, because saving parses the dob text.
     */
    private long myDOB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings);

        common = new Common(this);

        final Switch metricSwitch = findViewById(R.id.metricSwitch);
        // Metric is the default when no preference is saved.
        metricSwitch.setChecked(common.GetBoolPref("metric", true));

        stride = findViewById(R.id.stride);
        height = findViewById(R.id.height);
        weight = findViewById(R.id.weight);
        dob = findViewById(R.id.dob);

        genderM = findViewById(R.id.genderM);
        RadioButton genderF = findViewById(R.id.genderF);

        // True means male, which is also the default.
        boolean gender = common.GetBoolPref("gender", true);

        if (gender) {
            genderM.setChecked(true);
        } else {
            genderF.setChecked(true);
        }
        // The field units follow myService.metric, while the switch reflects the "metric"
        // preference. Stored values are in centimetres and kilograms, because the save button
        // converts before writing.
        if (myService.metric) {
            stride.setText(common.GetStringPref("stride", "73"));
            height.setText(common.GetStringPref("height", "177"));
            weight.setText(common.GetStringPref("weight", "75"));
        } else {
            // convert stride and height to inches, weight to pounds
            String temp = Double.toString(common.GetDoublePref("stride", 73) / 2.54);
            stride.setText(temp);
            temp = Double.toString(common.GetDoublePref("height", 177) / 2.54);
            height.setText(temp);
            temp = Double.toString(common.GetDoublePref("weight", 75) / 0.453592);
            weight.setText(temp);
        }

        Button button = findViewById(R.id.button);
        button.setOnClickListener(v -> {

            // Zero makes an unreadable field fail its range check, and -1 marks a birth date that
            // has not parsed.
            double height_f = 0, stride_f = 0, weight_f = 0;
            long dob_l = -1;

            // A field with no number in it (empty, or only a point) stays 0, which the range check
            // below then rejects.
            if (stride != null && isNumber(stride))
                stride_f = Double.parseDouble(stride.getText().toString());

            // if it's set to imperial, then convert to cm
            if (!metricSwitch.isChecked())
                stride_f = stride_f * 2.54;

            // The range is 22 to 108 cm, checked after conversion: an imperial 30 in becomes 76.2
            // cm and passes, while 8 in becomes 20.32 cm and fails. Returning keeps the screen
            // open so the user can correct the field.
            if (stride_f < 22 || stride_f > 108) {
                showAlert(getString(R.string.invalid_stride), getString(R.string.invalid_stride2));
                return;
            }

            if (height != null && isNumber(height))
                height_f = Double.parseDouble(height.getText().toString());

            if (!metricSwitch.isChecked())
                height_f = height_f * 2.54;

            // The range is 50 to 250 cm; for example, 70 in becomes 177.8 cm.
            if (height_f < 50 || height_f > 250) {
                showAlert(getString(R.string.invalid_height), getString(R.string.invalid_height2));
                return;
            }

            if (weight != null && isNumber(weight))
                weight_f = Double.parseDouble(weight.getText().toString());

            if (!metricSwitch.isChecked())
                weight_f = weight_f * 0.453592; // metric

            // The range is 20 to 300 kg; for example, 165 lb becomes about 74.8 kg.
            if (weight_f < 20 || weight_f > 300) {
                showAlert(getString(R.string.invalid_weight), getString(R.string.invalid_weight2));
                return;
            }


            if (dob != null && !dob.getText().toString().equals("")) {
                // The text must match yyyy-MM-dd. A parse failure, or a null result turned into an
                // exception by requireNonNull, is caught, so dob_l stays -1 and the alert below
                // fires.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                try {
                    dob_l = Objects.requireNonNull(sdf.parse(dob.getText().toString())).getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (dob_l == -1) {
                showAlert(getString(R.string.invalid_dob), getString(R.string.invalid_dob2));
                return;
            }

            // The in-memory values on myService are set first, then the preferences are saved, and
            // then the ACTION_REFRESH broadcast tells receivers to reload before the screen
            // closes.
            myService.metric = metricSwitch.isChecked();
            myService.stride = stride_f;
            myService.height = height_f;
            myService.weight = weight_f;
            myService.dob = dob_l;
            myService.gender = genderM.isChecked();
            // BMR is recalculated from the new birth date and the current time.
            myService.BMR = Common.getBMR(dob_l, System.currentTimeMillis());

            common.SetDoublePref("stride", stride_f);
            common.SetBoolPref("metric", metricSwitch.isChecked());
            common.SetDoublePref("height", height_f);
            common.SetDoublePref("weight", weight_f);
            common.SetLongPref("dob", dob_l);
            common.SetBoolPref("gender", genderM.isChecked());

            Intent refresh = new Intent();
            refresh.setAction(myService.ACTION_REFRESH);
            sendBroadcast(refresh);

            finish();
        });

        // -1 means no birth date is saved, and the field stays blank.
        myDOB = common.GetLongPref("dob", -1);
        // Formats the date in the same pattern that the save button parses, so an untouched field
        // saves back unchanged.
        if (myDOB != -1) {
            String temp = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(myDOB));
            dob.setText(temp);
        }

        //noinspection Convert2Lambda
        weight.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Pressing Done on the weight keyboard moves straight to the birth date picker.
                // Returning true consumes the action, and any other action gets default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doDOB(myDOB);
                    return true;
                }
                return false;
            }
        });
        // Tapping the field opens the picker on the current myDOB.
        dob.setOnClickListener(v -> doDOB(myDOB));

    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The picker was seeded with Calendar.MONTH values, so the month is stored back without
        // any offset.
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, monthOfYear);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // Keeps myDOB in step, so reopening the picker starts on the day just chosen.
        myDOB = myCalendar.getTimeInMillis();
        updateLabel();
    }

    private void doDOB(long timestamp) {
        // With a known date the picker opens on it; otherwise it opens on today's month and day,
        // forty years back.
        if (timestamp != -1) {
            Calendar mydate = Calendar.getInstance();
            mydate.setTimeInMillis(timestamp);
            new SpinnerDatePickerDialogBuilder()
                    .context(this)
                    .callback(this)
                    .defaultDate(mydate.get(Calendar.YEAR), mydate.get(Calendar.MONTH), mydate.get(Calendar.DAY_OF_MONTH))
                    .build()
                    .show();
        } else {
            new SpinnerDatePickerDialogBuilder()
                    .context(this)
                    .callback(this)
                    .defaultDate(myCalendar.get(Calendar.YEAR) - 40, myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH))
                    .build()
                    .show();
        }
    }

    /**
     * The save button reads this text, so the text decides the stored birth date.
     */
    private void updateLabel() {
        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());
        dob.setText(sdf.format(myCalendar.getTime()));
    }


    /**
     * True where the field holds a number; not where it is empty or holds only a point.
     */
    private static boolean isNumber(EditText field) {
        try {
            Double.parseDouble(field.getText().toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The single button only dismisses the dialog and leaves the fields as they are.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ill_fix_it), (dialog, which) -> {
                })
                .show();
    }

    /**
     * Called by the metric switch. It converts whatever the fields currently show, so toggling
     * twice can leave rounding digits behind. A field with no number in it is left as it is.
     */
    public void switchUnits(View v) {

        TextView s = findViewById(R.id.strideText);
        TextView h = findViewById(R.id.heightText);
        TextView w = findViewById(R.id.weightText);
        String temp;

        // Checked means metric, so the shown numbers go from inches to centimetres and from pounds
        // to kilograms; for example, 28.74 in becomes 72.9996 cm.
        if (((Switch) v).isChecked()) {
            s.setText(R.string.stride_met);
            h.setText(R.string.height_cm);
            w.setText(R.string.weight_kg);
            stride.setHint(R.string.stride_met);
            height.setHint(R.string.height_cm);
            weight.setHint(R.string.weight_kg);

            // convert stride, height to cm and weight to kg
            if (isNumber(stride)) {
                temp = Double.toString((Double.parseDouble(stride.getText().toString()) * 2.54));
                stride.setText(temp);
            }
            if (isNumber(height)) {
                temp = Double.toString((Double.parseDouble(height.getText().toString()) * 2.54));
                height.setText(temp);
            }
            if (isNumber(weight)) {
                temp = Double.toString((Double.parseDouble(weight.getText().toString()) * 0.453592));
                weight.setText(temp);
            }
        } else {
            s.setText(R.string.stride_imp);
            h.setText(R.string.height_in);
            w.setText(R.string.weight_lbs);
            stride.setHint(R.string.stride_imp);
            height.setHint(R.string.height_in);
            weight.setHint(R.string.weight_lbs);

            // convert stride, height to inches and weight to pounds
            if (isNumber(stride)) {
                temp = Double.toString((Double.parseDouble(stride.getText().toString()) / 2.54));
                stride.setText(temp);
            }
            if (isNumber(height)) {
                temp = Double.toString((Double.parseDouble(height.getText().toString()) / 2.54));
                height.setText(temp);
            }
            if (isNumber(weight)) {
                temp = Double.toString((Double.parseDouble(weight.getText().toString()) / 0.453592));
                weight.setText(temp);
            }
        }

    }

}
