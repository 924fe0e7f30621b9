/*
 * Each test drives one feature through the screen the way a user would, using Base's launch and
 * fixtures. It checks both what is shown and what is stored: the database, preferences,
 * notifications, toasts, started intents and the service's recording and playback state. Walks are
 * stored before launch, so the history table is already filled when MainActivity opens. Where a
 * click or broadcast posts work, idle runs that work before the asserts.
 */
package com.welberel.justwalking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** One test for each job the app offers, started the way a user starts it. */
public class JobsTest extends Base {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts history rows as the table's direct children; rows are listed newest first, so child 0
     * is the latest walk.
     */
    private static int rows(MainActivity activity) {
        return ((TableLayout) activity.findViewById(R.id.tableLayout1)).getChildCount();
    }

    @Test
    public void startGrantedStartsServiceAndOpensSettingsWithoutStride() {
        // No stride is saved, so MainActivity opens Settings; with nothing recorded the screen
        // shows a zero timer and 0kj.
        MainActivity activity = launch();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(1, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
        assertEquals("0:00:00", text(activity, R.id.timer));
        assertEquals("0kj", text(activity, R.id.kj2));
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The system restarts the sticky service with no intent.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));
    }

    @Test
    public void startRefusedShowsToastAndCloses() {
        // Here nothing is granted beforehand, so MainActivity requests permissions during setup;
        // denying the second of the three ends the app before any service starts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(activity.permsRequestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.need_step_counting), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void profileSaveStoresValuesAndRefreshesMainScreen() {
        store(walk(1, 1_700_000_000_000L, 60, 5000));
        MainActivity activity = launch();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ((EditText) settings.findViewById(R.id.stride)).setText("80");
        ((EditText) settings.findViewById(R.id.dob)).setText("1990-06-15");
        // genderF saves gender as false, checked below.
        settings.findViewById(R.id.genderF).performClick();
        settings.findViewById(R.id.button).performClick();
        // Settings saves on the click; idle lets MainActivity redraw from the new values.
        idle();
        assertTrue(settings.isFinishing());
        assertEquals(80, common.GetDoublePref("stride", -1), 0);
        assertFalse(common.GetBoolPref("gender", true));
        // Saving also updates the static stride the service uses.
        assertEquals(80, myService.stride, 0);
        // The stored walk keeps its own 75 cm stride, so after the change to 80 the screen still
        // shows 5000 × 0.75 m = 3.75 km.
        assertEquals("3.75km", text(activity, R.id.distance));
    }

    @Test
    public void unitsSwitchConvertsFieldsAndMainScreenFollows() {
        store(walk(1, 1_700_000_000_000L, 60, 5000));
        MainActivity activity = launch();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Switching units converts the typed values in place; the stride field's 73 cm becomes 73
        // / 2.54 inches.
        settings.findViewById(R.id.metricSwitch).performClick();
        assertEquals("Stride (in)", text(settings, R.id.strideText));
        assertEquals("Weight (lbs)", text(settings, R.id.weightText));
        assertEquals(73 / 2.54, Double.parseDouble(text(settings, R.id.stride)), 1e-9);
        ((EditText) settings.findViewById(R.id.dob)).setText("1990-06-15");
        settings.findViewById(R.id.button).performClick();
        idle();
        assertFalse(common.GetBoolPref("metric", true));
        // Saving in inches converts back, so the stored stride is 73 cm again within rounding.
        assertEquals(73, common.GetDoublePref("stride", -1), 1e-9);
        assertEquals("mi walked", text(activity, R.id.kmwalked));
        // The 3.75 km walk shown in miles is 2.33mi.
        assertEquals("2.33mi", text(activity, R.id.distance2));
        assertTrue(text(activity, R.id.kj2).endsWith("cal"));
    }

    @Test
    public void dateOfBirthPickerFillsFieldAndSaveStoresIt() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Tapping the date field opens a picker dialog set 40 years before the current year.
        settings.findViewById(R.id.dob).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.DatePicker picker = find(dialog.getWindow().getDecorView());
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 40, picker.getYear());
        // updateDate takes a zero-based month, so 2 is March and the field reads 1985-03-09.
        picker.updateDate(1985, 2, 9);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1985-03-09", text(settings, R.id.dob));
        settings.findViewById(R.id.button).performClick();
        // The stored dob is in milliseconds; formatting it in the default time zone must give back
        // the same day.
        assertEquals("1985-03-09", new java.text.SimpleDateFormat("yyyy-MM-dd")
                .format(new java.util.Date(common.GetLongPref("dob", -1))));
    }

    /**
     * Searches the view tree depth first and returns the first DatePicker found, or null if there
     * is none.
     */
    private static android.widget.DatePicker find(View view) {
        if (view instanceof android.widget.DatePicker)
            return (android.widget.DatePicker) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.DatePicker found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void recordCountsStepEventsTicksAndSavesWalk() throws Exception {
        saveProfile();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // The step detector is added before launch so it already exists when the screen and
        // service start.
        Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(sensors).addSensor(detector);
        MainActivity activity = launch();
        // Record starts a walk: the service becomes active and takes a wake lock.
        activity.findViewById(R.id.record).performClick();
        assertTrue(service.isActive());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Each event carries the value 1, one detected step, so three events count 3 steps.
        for (int i = 0; i < 3; i++)
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(detector).setValues(new float[]{1}).build());
        // The real sleep lets the screen's timer pass more than a second of wall time, and idle
        // then runs its ticks, so the timer reads between 1 and 9 seconds.
        Thread.sleep(1300);
        idle();
        assertEquals("3", text(activity, R.id.steps));
        assertTrue(text(activity, R.id.timer).matches("0:00:0[1-9]"));
        // The second tap stops recording, releases the wake lock and saves the walk as the single
        // history row.
        activity.findViewById(R.id.record).performClick();
        assertFalse(service.isActive());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, rows(activity));
        assertEquals(3, new DBHelper(app).getWalks(0).get(0).steps);
    }

    @Test
    public void historyRowTapShowsWalkAndTotalsTapShowsTotals() {
        saveProfile();
        // Walk 1 has 1200 steps over 60 minutes and walk 2 has 900 over 30; both use a 75 cm
        // stride.
        store(walk(1, 1_700_000_000_000L, 60, 1200), walk(2, 1_700_100_000_000L, 30, 900));
        MainActivity activity = launch();
        assertEquals(2, rows(activity));
        ((TableLayout) activity.findViewById(R.id.tableLayout1)).getChildAt(1).performClick();
        assertEquals("1,200", text(activity, R.id.steps));
        assertEquals("1:00:00", text(activity, R.id.timer));
        assertEquals("0.90km", text(activity, R.id.distance));
        // tr1 shows the totals: 2100 steps, shown as 2k, over 1 h 30 min.
        activity.findViewById(R.id.tr1).performClick();
        assertEquals("2k", text(activity, R.id.steps));
        assertEquals("1:30:00", text(activity, R.id.timer));
        // tr2 shows the total distance, 2100 × 0.75 m = 1.575 km, shown as 1.57km.
        activity.findViewById(R.id.tr2).performClick();
        assertEquals("1.57km", text(activity, R.id.distance));
    }

    @Test
    public void longPressAsksThenDeletesTheWalk() {
        store(walk(1, 1_700_000_000_000L, 60, 1200), walk(2, 1_700_100_000_000L, 30, 900));
        MainActivity activity = launch();
        ((TableLayout) activity.findViewById(R.id.tableLayout1)).getChildAt(0).performLongClick();
        confirm();
        assertEquals(1, rows(activity));
        assertNull(new DBHelper(app).getWalk(2));
        assertNotNull(new DBHelper(app).getWalk(1));
    }

    @Test
    public void removeAllAsksThenEmptiesHistory() {
        store(walk(1, 1_700_000_000_000L, 60, 1200), walk(2, 1_700_100_000_000L, 30, 900));
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.removeall);
        confirm();
        assertEquals(0, rows(activity));
        // getWalks gives null rather than an empty list once nothing is stored.
        assertNull(new DBHelper(app).getWalks(0));
    }

    @Test
    public void exportWritesHeaderAndRowPerWalk() throws Exception {
        saveProfile();
        store(walk(1, 1_700_000_000_000L, 60, 1200), walk(2, 1_700_100_000_000L, 30, 900));
        MainActivity activity = launch();
        File csv = File.createTempFile("walks", ".csv");
        shadowOf(activity).clickMenuItem(R.id.download);
        // Export first asks for a document with ACTION_CREATE_DOCUMENT; writing starts only when
        // the result brings back a URI, here the temp file's.
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        List<String> lines = Files.readAllLines(csv.toPath());
        // One header line plus one line per walk; walk 2, the newest, comes first, its endTime 30
        // minutes after its start.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("id, startTime, endTime, username, stride (cm)"));
        assertTrue(lines.get(1).startsWith("2, 1700100000000, 1700101800000, user1, 75.0, 900, 175.0, 70.0, "));
    }

    @Test
    public void importReadsCsvBackSkippingHeader() throws Exception {
        MainActivity activity = launch();
        File csv = File.createTempFile("walks", ".csv");
        // The file holds the export header and one walk line from toCSV(true), so import must skip
        // the header and keep the walk's id of 4.
        Files.write(csv.toPath(), ("id, startTime, endTime, username, stride (cm), steps, height (cm), weight (kg), dob, gender, kj, distance (km), time (hours), avg speed (kph), Sensor\n"
                + walk(4, 1_700_000_000_000L, 60, 1200).toCSV(true)).getBytes());
        shadowOf(activity).clickMenuItem(R.id.upload);
        Intent get = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        shadowOf(activity).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        assertEquals(1, rows(activity));
        assertEquals(1200, new DBHelper(app).getWalk(4).steps);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Successfully imported from"));
    }

    @Test
    public void playPauseAndNextFromBarAndNotification() {
        // The one-track library is set up before launch so playback has a track to load.
        musicLibrary();
        MainActivity activity = launch();
        activity.findViewById(R.id.playPause).performClick();
        idle();
        assertTrue(service.isPlaying());
        // The bar's first item switches its title between Play and Pause to match the playback
        // state.
        assertEquals("Pause", activity.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(
                R.id.navigation).getMenu().getItem(0).getTitle().toString());
        // The foreground notification shows the track's file name, and its first action carries
        // the same Play or Pause label as the bar.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(myService.FOREGROUND_SERVICE);
        assertEquals("Walk on.mp3", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pause", shown.actions[0].title.toString());
        // PLAY_ACTION delivered to onStartCommand toggles playback, pausing it here.
        service.onStartCommand(new Intent(myService.PLAY_ACTION), 0, 2);
        idle();
        assertFalse(service.isPlaying());
        shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(myService.FOREGROUND_SERVICE);
        assertEquals("Play", shown.actions[0].title.toString());
        assertEquals("Play", activity.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(
                R.id.navigation).getMenu().getItem(0).getTitle().toString());
        // The remote forward broadcast leaves playback running again.
        app.sendBroadcast(new Intent(myService.ACTION_REMOTE_FORWARD));
        idle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void songInfoShowsTrackOrNotPlaying() {
        musicLibrary();
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.songinfo);
        // Before anything plays, song info reports not playing; after next starts the track, it
        // reports the file name.
        assertEquals(app.getString(R.string.not_playing), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.next).performClick();
        shadowOf(activity).clickMenuItem(R.id.songinfo);
        assertEquals("Walk on.mp3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneCallPausesAndItsEndResumes() {
        musicLibrary();
        launch();
        service.playPause();
        Intent call = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // A ringing state pauses playback and a playPause during the call keeps it paused; the
        // idle state that follows resumes it.
        app.sendBroadcast(new Intent(call).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        assertFalse(service.isPlaying());
        service.playPause();
        assertFalse(service.isPlaying());
        app.sendBroadcast(new Intent(call).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void aboutOpensCreditsWithTappableLinks() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.about);
        // Other activities, such as Settings since no stride is saved, may have been started
        // first, so started intents are skipped until the one for DialogActivity, which then
        // builds it.
        Intent about = shadowOf(activity).getNextStartedActivity();
        while (about != null && !DialogActivity.class.getName().equals(about.getComponent().getClassName()))
            about = shadowOf(activity).getNextStartedActivity();
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, about).setup().get();
        CharSequence credits = ((TextView) dialog.findViewById(R.id.about)).getText();
        assertTrue(credits.toString().startsWith("Icons from FlatIcon"));
        // The credits text carries three link spans.
        assertEquals(3, ((Spanned) credits).getSpans(0, credits.length(), URLSpan.class).length);
    }

    @Test
    public void backClosesScreenAndStopsService() throws Exception {
        MainActivity activity = launch();
        // Recording is started so that back also has a running timer and an active service to
        // stop.
        activity.findViewById(R.id.record).performClick();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(myService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Both are torn down before the wait, so the idle below would run any leftover tick
        // against them.
        main.destroy();
        service.onDestroy();
        // The screen's timer stopped with it: no tick reaches the service that is gone.
        Thread.sleep(1300);
        idle();
    }
}
