/*
 * Gathers platform calls that exist only from API 26 or API 34, each marked @RequiresApi, so a
 * caller can use them behind its own Build.VERSION.SDK_INT check. Every method is a stateless
 * one-line pass-through, and the class is never instantiated.
 */
package com.welberel.justwalking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.RequiresApi;

public final class ApiCompat
{
    private ApiCompat() {}

    // Nothing needs preparing before a channel is created
    @RequiresApi(26)
    static void prepareChannels() {}

    /**
     * The three-argument registerReceiver takes an export flag such as
     * Context.RECEIVER_NOT_EXPORTED. This overload serves the activity, and the next one serves
     * the service.
     */
    @RequiresApi(34)
    static Intent registerReceiverCompat(MainActivity activity, BroadcastReceiver r, IntentFilter filter, int flag)
    {
        return activity.registerReceiver(r, filter, flag);
    }

    @RequiresApi(34)
    static Intent registerReceiverCompat(myService service, BroadcastReceiver r, IntentFilter filter, int flag)
    {
        return service.registerReceiver(r, filter, flag);
    }

    /**
     * The foregroundServiceType must match a type the service is allowed to use, such as media
     * playback.
     */
    @RequiresApi(34)
    static void startForegroundCompat(myService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    @RequiresApi(26)
    static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
