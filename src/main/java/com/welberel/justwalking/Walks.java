package com.welberel.justwalking;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * One walk record. Body values are stored in metric, and gender true means male.
 */
public class Walks {
    int id;                  // ID of the record
    long startTime;        // start Time of walk
    long endTime;        // end time of walk
    String name;            // Name of walk
    double stride;          // Stride value in cm
    int steps;              // Number of steps
    double height;          // height in cm
    double weight;          // weight in kg
    long dob;               // Date of birth
    boolean gender;         // Gender. True is male
    int sensor;             // what sensor are we listening on

    Walks() {

    }

    @Override
    public String toString() {
        String temp = "id=" + id;

        temp += ",startTime=" + startTime;
        temp += ",endTime=" + endTime;
        temp += ",name=" + name;
        temp += ",stride=" + stride;
        temp += ",steps=" + steps;
        temp += ",height=" + height;
        temp += ",weight=" + weight;
        temp += ",dob=" + dob;
        temp += ",gender=";
        if (gender)
            temp += "true";
        else
            temp += "false";
        temp += ",sensor=" + sensor;

        return temp;
    }

    String toCSV(boolean metric) {

        // Numbers are written with a decimal point whatever the locale, as the import splits
        // on commas.
        DecimalFormatSymbols point = DecimalFormatSymbols.getInstance(Locale.US);
        DecimalFormat f = new DecimalFormat("0.00", point);

        // 2000 steps at 70 cm gives 1.40 km, which is 0.87 mi.
        double distance = steps * stride / 100 / 1000; // km
        double kj = Common.getKJ(this);

        if (!metric)
            distance = distance * 0.621371; // mi

        String mydistance = f.format(distance);
        // Milliseconds to hours. If endTime equals startTime, the speed below is Infinity or NaN.
        double duration = (endTime - startTime) / 1000. / 3600.;
        String myduration = f.format(duration);
        double speed = distance / duration; // km/h or mi/h
        String myspeed = f.format(speed);

        f = new DecimalFormat("##0.0", point);

        String mystride = f.format(stride);
        if (!metric)
            mystride = f.format(stride / 2.54);
        // This overwrites this record's own fields, not only the output, so later calls see the
        // current settings.
        if (height < 50 && weight < 20) {
            height = myService.height; // records without height/weight fall back to the current settings
            weight = myService.weight;
            dob = myService.dob;
            gender = myService.gender;
        }
        String myheight = f.format(height);
        if (!metric)
            myheight = f.format(height / 2.54);
        String myweight = f.format(weight);
        if (!metric)
            myweight = f.format(weight * 2.20462);

        f = new DecimalFormat("0");

        String mykj = f.format(kj);
        if (!metric)
            mykj = f.format(kj / 4.1848);

        // name goes in without quoting, so a comma in it shifts the CSV columns. There is no space
        // before sensor.
        String temp = id + ", " + startTime + ", " + endTime + ", " + name + ", " + mystride + ", " + steps + ", " + myheight + ", " + myweight + ", " + dob + ", ";
        if (gender)
            temp = temp + "male, ";
        else
            temp = temp + "female, ";
        temp = temp + mykj + ", " + mydistance + ", " + myduration + ", " + myspeed + "," + sensor + "\n";

        return temp;

    }

}
