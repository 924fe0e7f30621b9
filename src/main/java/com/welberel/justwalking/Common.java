/*
 * Gives the app's classes shared helpers: a debug log, a toast, typed preferences and the energy
 * maths for a walk. Every preference, whatever its type, is stored as a string in one private
 * preferences file, so each type's Get and Set pair must be used together. Energy comes from getKJ
 * or getTotalKJ. They take a speed-based MET from getMET and a resting rate from getBMR, and
 * getBMR uses getAge for a fractional age. Weight, height and gender are read from myService's
 * static fields.
 */
package com.welberel.justwalking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

class Common {
    private final static String PREFS_NAME = "JustWalkingPrefs";

    /**
     * Constant switch for LogMessage; while it is true, every message goes to the info log under
     * one tag.
     */
    private final static boolean debug_on = true;
    final Context context;

    Common(Context c) {
        context = c;
    }

    static void LogMessage(String str) {
        LogMessage(str, false);
    }

    private static void LogMessage(String str, boolean isSevere) {
        if (debug_on)
            Log.i("JustWalking", "message='" + str + "'");
    }

    void SetStringPref(final String id, final String value) {
        SharedPreferences.Editor aPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        aPrefs.putString(id, value);
        aPrefs.apply();
        LogMessage("Updating '" + id + "'='" + value + "'");
    }

    /**
     * Reads back a string written by SetStringPref. A stored value of another type raises
     * ClassCastException and yields defaultVal. Any other failure is logged and also yields
     * defaultVal, since prop changes only when getString returns.
     */
    String GetStringPref(String id, String defaultVal) {
        String prop = defaultVal;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        try {
            prop = settings.getString(id, defaultVal);
            LogMessage(id + "'='" + prop + "'");
        } catch (ClassCastException e) {
            return prop;
        } catch (Exception e) {
            LogMessage("GetStringPref(" + id + ", " + defaultVal + ") Err: " + e);
        }
        return prop;
    }

    void SetBoolPref(final String id, final boolean value) {
        SetStringPref(id, value ? "1" : "0");
    }

    /**
     * Only the stored string "1" reads as true, so a value written by another type's setter reads
     * as false.
     */
    boolean GetBoolPref(String id, boolean defaultVal) {
        return GetStringPref(id, defaultVal ? "1" : "0").equals("1");
    }

    /**
     * There is no catch here, so a stored string that is not a number throws NumberFormatException
     * to the caller.
     */
    double GetDoublePref(String id, double defaultVal) {
        String result = GetStringPref(id, Double.toString(defaultVal));
        return Double.parseDouble(result);
    }

    void SetDoublePref(String id, double value) {
        SetStringPref(id, Double.toString(value));
    }

    /**
     * Any failure, such as a stored string that is not a whole number, returns -1 rather than
     * defaultVal.
     */
    long GetLongPref(String id, long defaultVal) {
        try {
            String result = GetStringPref(id, Long.toString(defaultVal));
            return Long.parseLong(result);
        } catch (Exception e) {
            return -1;
        }
    }

    void SetLongPref(String id, long value) {
        SetStringPref(id, Long.toString(value));
    }

    /**
     * Mifflin-St Jeor form: 10*weight + 6.25*height - 5*age, then +5 when gender is true, else
     * -161. Example: 70, 175, age 30 gives 1643.75 + 5 = 1648.75.
     */
    static double getBMR(long dob, long endTime) {
        // Weight, height and gender come from myService's current static values, not from a stored
        // walk; only the age depends on the arguments.
        double bmr = (10 * myService.weight) + (6.25 * myService.height) - (5 * getAge(dob, endTime));
        return myService.gender ? bmr + 5 : bmr - 161;
    }

    /**
     * Fractional age at endTime is whole years plus months/12 plus days/365, borrowing from the
     * unit above when endTime's day or month comes before the birthday's. Example: someone is born
     * on the 20th of month 5, and endTime is the 10th of month 3 ten years on. Age 10 and month -2
     * become 9 and 10, and the earlier day makes month 9. With a 28-day month 2, days is
     * 28-20+10=18, giving about 9.80.
     */
    static private double getAge(long dob, long endTime) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(endTime);

        Calendar dateOfBirth = Calendar.getInstance();
        dateOfBirth.setTimeInMillis(dob);

        double age = now.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);
        double month1 = (now.get(Calendar.MONTH) + 1);
        double month2 = (dateOfBirth.get(Calendar.MONTH) + 1);
        double month = month1 - month2;
        double days = 0;

        if (month < 0) {
            age--;
            month = 12 - month2 + month1;
            if (now.get(Calendar.DAY_OF_MONTH) < dateOfBirth.get(Calendar.DAY_OF_MONTH))
                month--;
        } else if (month == 0) {
            if (now.get(Calendar.DAY_OF_MONTH) < dateOfBirth.get(Calendar.DAY_OF_MONTH)) {
                age--;
                month = 11;
            }
        } else if (now.get(Calendar.DAY_OF_MONTH) < dateOfBirth.get(Calendar.DAY_OF_MONTH)) {
            month--;
        }

        if (now.get(Calendar.DAY_OF_MONTH) > dateOfBirth.get(Calendar.DAY_OF_MONTH)) {
            days = now.get(Calendar.DAY_OF_MONTH) - dateOfBirth.get(Calendar.DAY_OF_MONTH);
        } else if (now.get(Calendar.DAY_OF_MONTH) < dateOfBirth.get(Calendar.DAY_OF_MONTH)) {
            // count the days left in the previous month plus the days of this one
            int today = now.get(Calendar.DAY_OF_MONTH);
            // Steps now back into the previous month so getActualMaximum gives that month's
            // length; today was saved first because this can change the day field.
            now.add(Calendar.MONTH, -1);
            days = now.getActualMaximum(Calendar.DAY_OF_MONTH)
                    - dateOfBirth.get(Calendar.DAY_OF_MONTH) + today;
        } else if (now.get(Calendar.DAY_OF_MONTH) == dateOfBirth.get(Calendar.DAY_OF_MONTH)) {
            if (month == 12) {
                age++;
                month = 0;
            }
            days = 0;
        }

        age = age + month / 12 + days / 365;
        return age;
    }

    /**
     * Same as getKJ for the summed walk, but age comes from the dob and startTime of the walk
     * passed as totals (the main screen passes its first stored walk), as summed times are no date.
     */
    static double getTotalKJ(Walks walk, Walks totals) {
        double[] MET = getMET(walk.steps, walk.stride, walk.startTime, walk.endTime);
        if (MET.length != 4)
            return 0;

        double val = MET[0];
        double hour = MET[2];

        double DailyEE = getBMR(totals.dob, totals.startTime) / myService.weight / 24;
        val *= 1 / DailyEE;

        double kcal = val * myService.weight * hour;
        return kcal * 4.184d;
    }

    /**
     * The MET is divided by the resting rate in kcal per kg per hour (BMR/weight/24), then scaled
     * by weight and hours and by 4.184 kJ per kcal. Example: MET 3.5, BMR 1648.75, weight 70 and
     * half an hour give 3.5/0.9814 = 3.566. Times 70 times 0.5 that is 124.8 kcal, about 522 kJ.
     */
    static double getKJ(Walks walk) {
        double[] MET = getMET(walk.steps, walk.stride, walk.startTime, walk.endTime);
        if (MET.length != 4)
            return 0;

        double val = MET[0];
        double hour = MET[2];

        double DailyEE = getBMR(walk.dob, walk.startTime) / myService.weight / 24;
        val *= 1 / DailyEE;

        double kcal = val * myService.weight * hour;
        return kcal * 4.184d;
    }

    void showMessage(String message) {
        Toast msg = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        msg.show();
    }

    /**
     * Returns {MET, km, hours, km/h}, with stride in centimetres and times in milliseconds.
     * Example: 6000 steps at 75 cm is 4.5 km, and over one hour that is 4.5 km/h, giving MET 3.5.
     */
    private static double[] getMET(int steps, double stride, long start, long stop) {
        double distance = (steps * stride / 100) / 1000;
        double time = (double) (stop - start) / 1000 / 3600; // in hours
        double speed = distance / time;

        // Bands are tested from the slowest up, so the first upper bound above speed wins. When
        // start equals stop, speed is infinite or NaN, no test passes, and MET is 9.8.
        double MET = speed < 2.4 ? 2.5 :
                speed < 3.2 ? 2.8 :
                        speed < 4.0 ? 3 :
                                speed < 4.8 ? 3.5 :
                                        speed < 5.6 ? 4.3 :
                                                speed < 6.4 ? 5 :
                                                        speed < 7.2 ? 7 :
                                                                speed < 8 ? 8.3 : 9.8;
        return new double[]{MET, distance, time, speed};
    }
}
