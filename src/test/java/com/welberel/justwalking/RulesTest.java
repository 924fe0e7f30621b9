/*
 * Checks the calculations and error paths beneath the features: age-based BMR, MET-banded energy,
 * database totals, CSV import and export with bad lines and decimal commas, Settings range checks
 * and unit conversions, and two playback paths. Tests either set myService's static profile fields
 * directly or go through Base's launch. Dates are built at local noon, so day arithmetic does not
 * depend on the hour.
 */
package com.welberel.justwalking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.GregorianCalendar;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends Base {

    /**
     * The month is one-based here and shifted for GregorianCalendar; noon keeps the instant well
     * away from midnight.
     */
    private static long date(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day, 12, 0).getTimeInMillis();
    }

    /**
     * Sets the static weight, height and sex the energy checks depend on: 70 kg and 175 cm.
     */
    private void profile(boolean male) {
        myService.weight = 70;
        myService.height = 175;
        myService.gender = male;
    }

    @Test
    public void bmrFollowsMifflinStJeorWithAgeInYearsMonthsAndDays() {
        profile(true);
        // Male at exactly 30 years: 10 × 70 + 6.25 × 175 − 5 × 30 + 5 = 1648.75; the female value
        // uses −161 in place of +5, giving 1482.75.
        assertEquals(1648.75, Common.getBMR(date(1990, 6, 15), date(2020, 6, 15)), 1e-9);
        profile(false);
        assertEquals(1482.75, Common.getBMR(date(1990, 6, 15), date(2020, 6, 15)), 1e-9);
        // Born in October, now March: 30 years and 5 months.
        assertEquals(1482.75 - 5 * 5 / 12.0, Common.getBMR(date(1990, 10, 15), date(2021, 3, 15)), 1e-9);
        // A day short of the birthday: 29 years, 11 months and the days of the previous month.
        assertEquals(1482.75 + 5 - 5 * (11 / 12.0 + 30 / 365.0), Common.getBMR(date(1990, 6, 15), date(2020, 6, 14)), 1e-9);
    }

    @Test
    public void energyUsesMetBandOfSpeedAndShowsKjOrCal() {
        profile(true);
        Walks walk = walk(1, date(2020, 6, 15), 60, 5000);  // 3.75 km in an hour: MET 3
        // Per-kilogram hourly rate from the BMR, 1648.75 / 70 / 24 ≈ 0.981; energy is the MET
        // divided by it, times 70 kg and 4.184 kJ per kcal.
        double perKgHour = 1648.75 / 70 / 24;
        double kj = 3 / perKgHour * 70 * 4.184;
        assertEquals(kj, Common.getKJ(walk), 1e-6);
        walk.steps = 6400;                                  // 4.8 km/h is the next band: MET 4.3
        assertEquals(4.3 / perKgHour * 70 * 4.184, Common.getKJ(walk), 1e-6);
        walk.steps = 1000;                                  // under 2.4 km/h: MET 2.5
        assertEquals(2.5 / perKgHour * 70 * 4.184, Common.getKJ(walk), 1e-6);
        walk.steps = 5000;
        Walk metric = new Walk(app, walk, true);
        // The same walk rendered in both units: kJ rounded with digit grouping, or kJ / 4.1848
        // shown as cal.
        Walk imperial = new Walk(app, walk, false);
        assertEquals(String.format("%,d", Math.round(kj)) + "kj", ((TextView) metric.findViewById(R.id.kj)).getText().toString());
        assertEquals(String.format("%,d", Math.round(kj / 4.1848)) + "cal", ((TextView) imperial.findViewById(R.id.kj)).getText().toString());
        assertEquals("2.33mi", ((TextView) imperial.findViewById(R.id.distance)).getText().toString());
    }

    @Test
    public void totalsSumStepsAndDurationsAndSkipWalksWithoutSteps() {
        DBHelper db = new DBHelper(app);
        myService.height = 175;
        // A walk with zero steps is not listed, so the list is null.
        db.addWalk(date(2020, 6, 15), date(2020, 6, 15) + HOUR, "user1", 75, 0, 0);
        assertNull(db.getWalks(0));
        db.addWalk(date(2020, 6, 15), date(2020, 6, 15) + HOUR, "user1", 75, 3000, 0);
        // The totals' stride of 70 is the plain mean of 75 and 65; weighting by steps would give
        // 72.5, and counting the zero-step walk would give 71.67.
        db.addWalk(date(2020, 6, 16), date(2020, 6, 16) + HOUR / 2, "user1", 65, 1000, 0);
        Walks totals = db.getTotals();
        assertEquals(4000, totals.steps);
        // The duration is the sum of both walks, 1 h + 0.5 h.
        assertEquals(HOUR * 3 / 2, totals.endTime - totals.startTime);
        assertEquals(70, totals.stride, 1e-9);
        // Height is taken from myService.height at the time the walk is added.
        assertEquals(175, db.getWalks(0).get(0).height, 1e-9);
        // getWalks(1) gives the later walk first.
        assertEquals(date(2020, 6, 16), db.getWalks(1).get(0).startTime);
    }

    private MainActivity importing(String csv) throws Exception {
        MainActivity activity = launch();
        File file = File.createTempFile("walks", ".csv");
        Files.write(file.toPath(), csv.getBytes());
        try (FileInputStream in = new FileInputStream(file)) {
            activity.readFromFile(in);
        }
        return activity;
    }

    @Test
    public void csvRoundTripSkipsHeaderAndExistingIdsAndReadsOptionalSensor() throws Exception {
        store(walk(1, date(2020, 6, 15), 60, 1111));
        Walks sensor = walk(3, date(2020, 6, 17), 60, 3333);
        sensor.sensor = 2;
        String noSensor = walk(2, date(2020, 6, 16), 60, 2222).toCSV(true);
        // Cutting off the last comma-separated field drops the sensor column, which import then
        // reads as 0.
        noSensor = noSensor.substring(0, noSensor.lastIndexOf(',')) + "\n";
        // The header line is skipped, and the line for id 1, already stored, is ignored, so its
        // 1111 steps stay instead of 9999.
        importing("id, startTime, endTime\n" + walk(1, date(2020, 6, 15), 60, 9999).toCSV(true)
                + noSensor + sensor.toCSV(true));
        DBHelper db = new DBHelper(app);
        assertEquals(3, db.getWalks(0).size());
        assertEquals(1111, db.getWalk(1).steps);
        assertEquals(0, db.getWalk(2).sensor);
        assertEquals(2222, db.getWalk(2).steps);
        assertEquals(date(2020, 6, 16) + HOUR, db.getWalk(2).endTime);
        assertEquals(2, db.getWalk(3).sensor);
    }

    @Test
    public void csvWithBadLineImportsNothingAndSaysSo() throws Exception {
        // The second line fails on its startTime and the whole import is dropped, the valid first
        // line included; the toast appends the number parse message.
        importing(walk(1, date(2020, 6, 15), 60, 1111).toCSV(true) + "2, yesterday, 3\n");
        assertNull(new DBHelper(app).getWalks(0));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.something_went_wrong) + "For input string: \"yesterday\""));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void csvExportedInInchesAndPoundsWithDecimalCommasImportsTheSameWalk() throws Exception {
        // The German locale writes decimal commas; with imperial units on, export writes stride
        // and weight in inches and pounds and import converts them back, hence the small
        // tolerances.
        common.SetBoolPref("metric", false);
        store(walk(1, date(2020, 6, 15), 60, 1111));
        MainActivity activity = launch();
        File file = File.createTempFile("walks", ".csv");
        try (FileOutputStream out = new FileOutputStream(file)) {
            activity.writeToFile(out);
        }
        // Emptying the table lets id 1 be imported rather than skipped as already stored.
        new DBHelper(app).removeAll();
        try (FileInputStream in = new FileInputStream(file)) {
            activity.readFromFile(in);
        }
        Walks back = new DBHelper(app).getWalk(1);
        assertEquals(1111, back.steps);
        assertEquals(75, back.stride, 0.2);
        assertEquals(70, back.weight, 0.1);
    }

    /**
     * Fills the Settings form; a null dob leaves that field as Settings set it.
     */
    private Settings settings(String stride, String height, String weight, String dob) {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ((EditText) settings.findViewById(R.id.stride)).setText(stride);
        ((EditText) settings.findViewById(R.id.height)).setText(height);
        ((EditText) settings.findViewById(R.id.weight)).setText(weight);
        if (dob != null)
            ((EditText) settings.findViewById(R.id.dob)).setText(dob);
        return settings;
    }

    @Test
    public void settingsAlertsOnEachOutOfRangeOrMissingValueAndSavesNothing() {
        // Each row gives stride, height, weight, dob and the resource name of the expected alert
        // title; values sit just outside the accepted range, are empty, or are not a number.
        String[][] cases = {
                {"21", "177", "75", "1990-06-15", "invalid_stride"},
                {"", "177", "75", "1990-06-15", "invalid_stride"},
                {".", "177", "75", "1990-06-15", "invalid_stride"},
                {"109", "177", "75", "1990-06-15", "invalid_stride"},
                {"73", "49", "75", "1990-06-15", "invalid_height"},
                {"73", "251", "75", "1990-06-15", "invalid_height"},
                {"73", "177", "19", "1990-06-15", "invalid_weight"},
                {"73", "177", "301", "1990-06-15", "invalid_weight"},
                {"73", "177", "75", "", "invalid_dob"},
                {"73", "177", "75", null, "invalid_dob"},
        };
        for (String[] c : cases) {
            Settings settings = settings(c[0], c[1], c[2], c[3]);
            settings.findViewById(R.id.button).performClick();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // Looks up the alert title string by its resource name.
            int title = app.getResources().getIdentifier(c[4], "string", app.getPackageName());
            assertEquals(String.join(",", c), app.getString(title), shadowOf(alert).getTitle().toString());
            // No case may close Settings or save a stride.
            assertTrue(!settings.isFinishing() && common.GetDoublePref("stride", -1) == -1);
        }
    }

    @Test
    public void imperialValuesAreSavedInCentimetresAndKilograms() {
        common.SetBoolPref("metric", false);
        myService.metric = false;
        // In inches and pounds: 30 × 2.54 = 76.2 cm, 70 × 2.54 = 177.8 cm, and 150 × 0.453592 kg.
        Settings settings = settings("30", "70", "150", "1990-06-15");
        settings.findViewById(R.id.button).performClick();
        assertEquals(76.2, common.GetDoublePref("stride", -1), 1e-9);
        assertEquals(177.8, common.GetDoublePref("height", -1), 1e-9);
        assertEquals(150 * 0.453592, common.GetDoublePref("weight", -1), 1e-9);
        // The dob is saved at local midnight, twelve hours before the noon instant that date
        // builds.
        assertEquals(date(1990, 6, 15) - 12 * HOUR, myService.dob);
    }

    @Test
    public void unitSwitchLeavesAFieldWithoutANumberAsItIs() {
        Settings settings = settings("", "100", "75", "1990-06-15");
        // An empty stride has no number to convert and stays empty, while 100 cm becomes 100 /
        // 2.54 inches.
        settings.findViewById(R.id.metricSwitch).performClick();
        assertEquals("", ((TextView) settings.findViewById(R.id.stride)).getText().toString());
        assertEquals(Double.toString(100 / 2.54), ((TextView) settings.findViewById(R.id.height)).getText().toString());
    }

    @Test
    public void barTapBeforeTheServiceIsUpStartsItInstead() {
        grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the start MainActivity sent during setup, so the next started service can only
        // come from the tap.
        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.playPause).performClick();
        assertEquals(myService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void belowAndroid10ATrackWhoseFileIsGoneIsDropped() throws Exception {
        File track = new File(Environment.getExternalStorageDirectory(), "Music/gone.mp3");
        assertTrue(track.getParentFile().mkdirs() && track.createNewFile());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is forced to API 28 here and restored in finally for
        // later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // The file exists when the service is created and is deleted before playSongs, which
            // then plays nothing.
            myService player = Robolectric.buildService(myService.class).create().get();
            assertTrue(track.delete());
            player.playSongs();
            assertFalse(player.isPlaying());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
