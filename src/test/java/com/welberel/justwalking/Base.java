/*
 * Holds the setup the tests share: a Common helper over the Robolectric application, a reset of
 * myService's static profile fields before each test, and helpers that launch the app, build and
 * store walks, run the main looper and supply a one-track music library. Only launch assigns main
 * and service, so it must run before a test reads either.
 */
package com.welberel.justwalking;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;

/** Shared steps of the tests: the app launched as a user launches it, walks in the history. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
    /**
     * One hour in milliseconds, used to build walk end times.
     */
    static final long HOUR = 3600_000L;
    Application app;
    Common common;
    ActivityController<MainActivity> main;
    myService service;

    /**
     * The myService fields are static and outlive a test, so without this reset one test's
     * singleton, units or profile would leak into the next; stride and dob start at -1, the
     * default the tests also pass when reading unsaved prefs.
     */
    @Before
    public void resetStatics() {
        app = RuntimeEnvironment.getApplication();
        common = new Common(app);
        myService.singleton = null;
        myService.metric = true;
        myService.gender = true;
        myService.stride = -1;
        myService.height = 177;
        myService.weight = 75;
        myService.dob = -1;
    }

    /** A saved metric profile: 75 cm stride, 175 cm, 70 kg, born 1990-06-15. */
    void saveProfile() {
        common.SetDoublePref("stride", 75);
        common.SetDoublePref("height", 175);
        common.SetDoublePref("weight", 70);
        common.SetLongPref("dob", 645408000000L);
    }

    /** Grants the permissions that MainActivity asks for. */
    void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_PHONE_STATE);
    }

    /** Grants the permissions, opens MainActivity and starts myService from the intent it sends. */
    MainActivity launch() {
        // Permissions are granted first so MainActivity finds them already held; the service is
        // then built from the start intent the activity sent.
        grantPermissions();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1 match a first start of the service.
        service = Robolectric.buildService(myService.class, started).create().startCommand(0, 1).get();
        // Runs work the activity and service posted to the main looper, so the screen reflects the
        // service's state before the caller asserts.
        idle();
        return main.get();
    }

    /**
     * Builds a walk with the same profile values saveProfile stores; endTime is start plus the
     * minutes in milliseconds, so 60 minutes adds 3,600,000.
     */
    static Walks walk(int id, long start, long minutes, int steps) {
        Walks w = new Walks();
        w.id = id;
        w.startTime = start;
        w.endTime = start + minutes * 60_000L;
        w.name = "user1";
        w.stride = 75;
        w.steps = steps;
        w.height = 175;
        w.weight = 70;
        w.dob = 645408000000L;
        w.gender = true;
        return w;
    }

    void store(Walks... walks) {
        DBHelper db = new DBHelper(app);
        // addWalks takes an ArrayList, so the varargs array is copied into one.
        db.addWalks(new ArrayList<>(Arrays.asList(walks)));
        db.close();
    }

    /**
     * Runs every task due on the main looper, such as posted screen updates and delivered
     * broadcasts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses OK on the dialog that asks. */
    static void confirm() {
        // Takes the most recent alert dialog, so it has to be called right after the action that
        // opened it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** One track in the device's music library, known to the media player. */
    void musicLibrary() {
        // Every query to the MediaStore authority returns the same single row, whatever the
        // selection or sort order.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(columns);
                // The five values fill the requested columns by position; MatrixCursor rejects a
                // row of another length, so the app's query must ask for exactly five columns.
                cursor.addRow(new Object[]{7, "Walk on", "Band", 60000, "Walk on.mp3"});
                return cursor;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String where, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        // Id 7 on the external audio URI matches the row's id, so the track URI the app builds
        // from the row lands on this entry.
        Uri track = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "7");
        // Registering this data source lets the shadow media player prepare it as a 60,000 ms
        // track with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, track), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }
}
