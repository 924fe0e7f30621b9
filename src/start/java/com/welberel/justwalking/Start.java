/*
 * Drives the whole app once under Robolectric and prints what it finds instead of asserting. It
 * builds MainActivity from the package's launcher intent and answers its last permission request
 * with every permission granted. It then builds myService from the start intent that answer
 * produced. It reports the notification count and whether the service went to the foreground,
 * prints every non-empty text in the decor view tree, and renders that tree into a PNG using
 * native graphics.
 */
package com.welberel.justwalking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The app's start: Robolectric plays Android. It launches MainActivity from the launcher intent,
 * grants the permissions it asks for as a user would, starts myService from the intent that
 * MainActivity sends, then prints the main screen and writes it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent is the one the system would send when the app icon is tapped, so
        // MainActivity sees a real start.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // Reads the request MainActivity made during setup; request would be null if the activity
        // asked for nothing, so this run depends on that request happening.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting in the shadow application makes later permission checks pass; calling the
        // result callback alone would not change them.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The result array has one PERMISSION_GRANTED per requested permission, the same length as
        // the request, as after a user accepts all of them.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        System.out.println("Granted: " + Arrays.toString(request.requestedPermissions));

        // Robolectric only records the start; building the service from this intent and calling
        // startCommand with flags 0 and start id 1 actually runs its lifecycle.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(myService.class, service).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        System.out.println("Service started: " + service.getComponent().getClassName() + ", "
                + notifications.getActiveNotifications().length + " notification(s), in the foreground: "
                + (shadowOf(myService.singleton).getLastForegroundNotification() != null));
        // Any activity MainActivity opened on its own, such as a settings screen, is printed; null
        // means none was opened.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null)
            System.out.println("Opened by itself: " + next.getComponent().getClassName());

        View root = activity.getWindow().getDecorView();
        System.out.println("Main screen:");
        print(root);
        // The bitmap takes the decor view's laid-out size from setup; the NATIVE graphics mode on
        // the class makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/main-screen.png");
    }

    private static void print(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
