/*
 * Runs a foreground service that shuffles music from device storage and counts walking steps,
 * controlled by intents from its notification and by broadcasts. onCreate loads the profile
 * preferences into static fields, loads the song list, posts the notification and registers
 * serviceReceiver. Each playback change broadcasts ACTION_UPDATE_PLAYPAUSE, which the service's
 * own receiver answers by rebuilding the notification. start() and stop() bracket a walk:
 * step-detector events raise mSteps, a Timer adds 1000 ms to currtime each second, and stop()
 * stores the walk. The static singleton points at the running instance.
 */
package com.welberel.justwalking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class myService extends Service implements SensorEventListener
{
	/**
	 * These first five actions arrive through onStartCommand, either from the notification buttons
	 * or from explicit starts.
	 */
	final static String STARTFOREGROUND_ACTION = "com.welberel.android.justwalking.startforeground";
	final static String MAIN_ACTION = "com.welberel.android.justwalking.main";
	final static String PLAY_ACTION = "com.welberel.android.justwalking.play";
	final static String NEXT_ACTION = "com.welberel.android.justwalking.next";
	final static String STOPFOREGROUND_ACTION = "com.welberel.android.justwalking.stopforeground";
	/**
	 * These two actions are handled by serviceReceiver, not onStartCommand.
	 */
	final static String ACTION_REMOTE_PLAYPAUSE = "com.welberel.android.justwalking.PlayPause";
	static final String ACTION_REMOTE_FORWARD = "com.welberel.android.justwalking.Forward";

	/**
	 * Sent after every play, pause or track change, and answered in onReceive by
	 * updateNotification.
	 */
	final static String ACTION_UPDATE_PLAYPAUSE = "com.welberel.android.justwalking.UPDATE_PP";
	/**
	 * Received to make the service re-read its preferences through updateSettings.
	 */
	static String ACTION_REFRESH = "com.welberel.justwalking.refresh";
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not alive.
	 */
	static myService singleton;
	/**
	 * These defaults match the preference defaults read in onCreate and updateSettings. A stride
	 * of -1.0 means no stride has been stored.
	 */
	static boolean metric = true, gender = true;
	static double stride = -1.0, height = 177.0, weight = 75.0, BMR;
	static String trackName = "Not playing...";
	static long dob = -1;
	/**
	 * Used both for startForeground and for notify, so updateNotification replaces the foreground
	 * notification rather than adding a second one.
	 */
	static int FOREGROUND_SERVICE = 101;
	NotificationCompat.Builder notificationBuilder;

	private SensorManager sManager;
	/**
	 * Elapsed walk time in milliseconds. It is written on the Timer thread and read through
	 * getCurrTime, hence volatile.
	 */
	private static volatile int currtime;
	/**
	 * True from start() until stop(). Because it is static, it is shared with any other instance.
	 */
	private static boolean isActive;
	private final BroadcastReceiver serviceReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts without an action are ignored.
			if(action == null)
				return;

			Common.LogMessage("action = " + action);
			// The first three actions are matched ignoring case, while ACTION_REFRESH must match
			// exactly.
			if(action.equalsIgnoreCase(ACTION_REMOTE_PLAYPAUSE))
				playPause();
			else if(action.equalsIgnoreCase(ACTION_REMOTE_FORWARD))
				playSongs();
			else if(action.equalsIgnoreCase(ACTION_UPDATE_PLAYPAUSE))
				updateNotification();
			else if(action.equals(ACTION_REFRESH))
				updateSettings();
		}
	};
	// MusicPlayer related variables
	// MediaPlayer
	private Common common = null;
	/**
	 * Created lazily by playSongs and released in onDestroy.
	 */
	MediaPlayer mp = null;
	/**
	 * While onCall is true, both playPause and playSongs return at once. wasPlaying records the
	 * last play or pause the service applied.
	 */
	boolean wasPlaying = false, onCall = false;
	/**
	 * Counts step-detector events since the last start().
	 */
	int mSteps = 0;
	private PowerManager.WakeLock wakeLock = null;
	private long startTime = 0;
	private final Random rand = new Random();
	/**
	 * Each entry is read by the keys "songPath", "songTitle" and "songID".
	 */
	private ArrayList<HashMap<String, String>> songsList = new ArrayList<>();
	private Timer stepTimer = null;

	@Override
	public IBinder onBind(Intent arg0)
	{
		// Stub
		return null;
	}

	/**
	 * START_NOT_STICKY is returned only for intents without an action, or for no intent, as when
	 * the system restarts the service; every other action, including an unknown one, returns
	 * START_STICKY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent == null || intent.getAction() == null)
			return START_NOT_STICKY;

		if(intent.getAction().equals(STARTFOREGROUND_ACTION))
		{
			Common.LogMessage("Received Start Foreground Intent ");

			// Android 14 and later require the three-argument startForeground with a declared
			// service type.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				// On Android 14+, you should provide the appropriate foreground service type
				ApiCompat.startForegroundCompat(this, FOREGROUND_SERVICE, getMyActivityNotification(),
						ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
			} else {
				startForeground(FOREGROUND_SERVICE, getMyActivityNotification());
			}
		}
		else if(intent.getAction().equals(PLAY_ACTION))
			playPause();
		else if(intent.getAction().equals(NEXT_ACTION))
		{
			playSongs();
			// This runs even when playSongs returns early without a track, so the notification
			// still reflects the current state.
			updateNotification();
		}
		else if(intent.getAction().equals(STOPFOREGROUND_ACTION))
			stopSelf();

		return START_STICKY;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		singleton = this;
		common = new Common(this);

		stride = common.GetDoublePref("stride", -1.0);
		metric = common.GetBoolPref("metric", true);
		height = common.GetDoublePref("height", 177.0);
		weight = common.GetDoublePref("weight", 75.0);
		gender = common.GetBoolPref("gender", true);
		dob = common.GetLongPref("dob", -1);
		// BMR is derived from the stored date of birth and the current time.
		BMR = Common.getBMR(dob, System.currentTimeMillis());

		LoadSongs();

		Common.LogMessage("myService started.");
		// The notification is posted here before any STARTFOREGROUND_ACTION arrives;
		// startForeground later reuses the same id.
		updateNotification();

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_REMOTE_PLAYPAUSE);
		filter.addAction(ACTION_REMOTE_FORWARD);
		filter.addAction(ACTION_UPDATE_PLAYPAUSE);
		filter.addAction(ACTION_REFRESH);

		// On Android 14 and later the receiver is registered as not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			ApiCompat.registerReceiverCompat(this, serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(serviceReceiver, filter);
	}

	/**
	 * Rebuilds the notification from the current track and playing state, then reposts it under
	 * FOREGROUND_SERVICE.
	 */
	void updateNotification()
	{
		Common.LogMessage("Starting to update notification....");
		Notification notification = getMyActivityNotification();
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.notify(FOREGROUND_SERVICE, notification);
		Common.LogMessage("Finished updating notification....");
	}

	/**
	 * Builds the notification: a tap opens MainActivity in a fresh task, Play/Pause and Next send
	 * PLAY_ACTION and NEXT_ACTION back to this service, and the first button's icon and label
	 * follow isPlaying().
	 */
	private Notification getMyActivityNotification()
	{
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setAction(MAIN_ACTION);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent pintent;
		// From Android M onward the PendingIntents are marked immutable.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			pintent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		else
			pintent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		// Add play button intent in action
		Intent playIntent = new Intent(this, myService.class);
		playIntent.setAction(PLAY_ACTION);

		PendingIntent pplayIntent;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			pplayIntent = PendingIntent.getService(this, 0, playIntent, PendingIntent.FLAG_IMMUTABLE);
		else
			pplayIntent = PendingIntent.getService(this, 0, playIntent, 0);

		// Add next button intent in action
		Intent nextIntent = new Intent(this, myService.class);
		nextIntent.setAction(NEXT_ACTION);

		PendingIntent pnextIntent;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			pnextIntent = PendingIntent.getService(this, 0, nextIntent, PendingIntent.FLAG_IMMUTABLE);
		else
			pnextIntent = PendingIntent.getService(this, 0, nextIntent, 0);

		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.walk);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{ // Android 8 and later need a notification channel
			ApiCompat.prepareChannels();
			// Re-creating a channel with an existing id does not fail, so rebuilding it on every
			// update works. IMPORTANCE_NONE and VISIBILITY_SECRET keep the notification quiet and
			// hidden on the lock screen.
			NotificationChannel nc = ApiCompat.createChannel("JustWalking", getString(R.string.app_name), NotificationManager.IMPORTANCE_NONE);
			nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.createNotificationChannel(nc);
		}
		Common.LogMessage("Updating trackname to " + trackName);
		// While music plays, the first button shows Pause; otherwise it shows Play.
		if(isPlaying())
			notificationBuilder = new NotificationCompat.Builder(this, "JustWalking").setContentTitle("JustWalking Music Player")
				.setTicker("JustWalking Music Player")
				.setContentText(trackName)
				.setSmallIcon(R.drawable.walk)
				.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setContentIntent(pintent)
                    .setOngoing(true)
				.setOnlyAlertOnce(true)
				.addAction(android.R.drawable.ic_media_pause, "Pause", pplayIntent)
				.addAction(android.R.drawable.ic_media_next, "Next", pnextIntent);
		else
			notificationBuilder = new NotificationCompat.Builder(this, "JustWalking").setContentTitle("JustWalking Music Player")
				.setTicker("JustWalking Music Player")
				.setContentText(trackName)
				.setSmallIcon(R.drawable.walk)
				.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setContentIntent(pintent)
                    .setOngoing(true)
				.setOnlyAlertOnce(true)
				.addAction(android.R.drawable.ic_media_play, "Play", pplayIntent)
				.addAction(android.R.drawable.ic_media_next, "Next", pnextIntent);
		return notificationBuilder.build();
	}

	/**
	 * Re-reads the same preferences as onCreate with the same defaults, then recomputes BMR.
	 */
	private void updateSettings()
	{
		stride = common.GetDoublePref("stride", -1.0);
		metric = common.GetBoolPref("metric", true);
		height = common.GetDoublePref("height", 177.0);
		weight = common.GetDoublePref("weight", 75.0);
		gender = common.GetBoolPref("gender", true);
		dob = common.GetLongPref("dob", -1);
		BMR = Common.getBMR(dob, System.currentTimeMillis());
	}

	/**
	 * Replaces songsList with whatever SongsManager finds under the Music folder of external
	 * storage.
	 */
	private void LoadSongs()
	{
		// MusicPlayer initialisation
		SongsManager plm = new SongsManager(this);
		// get all songs from sdcard
		this.songsList = plm.getPlayList(Environment.getExternalStorageDirectory().toString() + "/Music/");
	}

	boolean isPlaying()
	{
		// Returns false when no player exists yet.
		return (mp != null && mp.isPlaying());
	}

	void playPause()
	{
		if(onCall)
			return;

		if(mp == null)
			playSongs(); // Listener will take it from here.
		else if(isPlaying())
		{
			mp.pause();
			wasPlaying = false;
		}
		else
		{
			mp.start();
			wasPlaying = true;
		}

		Intent intent = new Intent();
		intent.setAction(ACTION_UPDATE_PLAYPAUSE);
		sendBroadcast(intent);
	}

	void playSongs()
	{
		if(onCall)
			return;

		if(mp == null)
		{
			mp = new MediaPlayer();
			// Move on to another song once the current one finishes
			mp.setOnCompletionListener(player -> playSongs());
		}

		// Below Android Q, tracks are played from file paths; from Q onward they are played from
		// MediaStore ids.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			try
			{
				/* choose the song path position randomly */
				int songIndex = rand.nextInt(songsList.size());
				if(songsList == null)
					return;

				if(songsList.get(songIndex) == null)
					return;

				if(songsList.get(songIndex).get("songPath") == null)
					return;
				String fullPath = songsList.get(songIndex).get("songPath");
				if(fullPath == null)
					return;

				File file = new File(fullPath);

				if(!file.exists())
				{
					// A missing file is dropped from the list and another random track is picked, so
					// a list where no file exists ends empty and nextInt throws, which is caught.
					songsList.remove(songIndex);
					playSongs();
					return;
				}

				// reset returns the player to idle, so setDataSource is accepted even if a track
				// was playing.
				mp.reset();
				mp.setDataSource(songsList.get(songIndex).get("songPath"));

				String tn = songsList.get(songIndex).get("songTitle");
				if (tn == null)
					tn = "";

				// For example, a 45-character title becomes its first 29 characters plus "...", 32
				// in all, while a 29-character title is kept whole.
				if(tn.length() >= 30) // Minus the extra '...' for the ellipsize
					trackName = tn.substring(0, 29) + "...";
				else
					trackName = songsList.get(songIndex).get("songTitle");

				// prepare blocks until the source is ready. Any failure goes to the catch, leaving
				// playback stopped.
				mp.prepare();
				mp.start();
				updateNotification();
				wasPlaying = true;
				Intent intent = new Intent();
				intent.setAction(ACTION_UPDATE_PLAYPAUSE);
				sendBroadcast(intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				/* choose the song path position randomly */

				if(songsList.size() == 0)
					return;

				// The size was checked above, so nextInt never receives zero on this path.
				int songIndex = rand.nextInt(songsList.size());

				if(songsList == null)
					return;

				if(songsList.get(songIndex) == null)
					return;

				if(songsList.get(songIndex).get("songID") == null)
					return;

				String songID = songsList.get(songIndex).get("songID");

				if(songID == null)
					return;

				// A non-numeric id throws NumberFormatException, which the catch below handles.
				long songIDLong = Long.parseLong(songID);

				// For example, id 42 produces the external audio content URI with /42 appended.
				Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIDLong);
				mp.reset();
				mp.setDataSource(this, trackUri);

				String tn = songsList.get(songIndex).get("songTitle");
				if (tn == null)
					tn = "";

				if(tn.length() >= 30) // Minus the extra '...' for the ellipsize
					trackName = tn.substring(0, 29) + "...";
				else
					trackName = songsList.get(songIndex).get("songTitle");

				mp.prepare();
				mp.start();
				updateNotification();
				wasPlaying = true;
				Intent intent = new Intent();
				intent.setAction(ACTION_UPDATE_PLAYPAUSE);
				sendBroadcast(intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		wasPlaying = false;
		onCall = false;

		if(mp != null)
		{
			mp.stop();
			mp.reset();
			mp.release();
			mp = null;
		}

		// Ending the walk here still saves it if any steps were counted.
		if(isActive)
			stop();

		// Must pair with the registration in onCreate, since unregistering a receiver that was
		// never registered throws.
		unregisterReceiver(serviceReceiver);
		singleton = null;
		super.onDestroy();
	}

	/**
	 * Begins a walk: it resets the counters, registers for step-detector events and starts a
	 * one-second ticker. It holds a wake lock until stop(), so the CPU keeps counting.
	 */
	void start()
	{
		// startTime is wall-clock milliseconds, later saved as the start of the walk. currtime
		// restarts from zero.
		startTime = System.currentTimeMillis();
		mSteps = 0;
		currtime = 0;
		isActive = true;

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		if (pm != null)
		{
			// The lock has no timeout, so it stays held until stop() releases it.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Just Walking: ");
			wakeLock.acquire();
		}

		// The listener is registered only when sManager is null. stop() nulls it, so the next
		// start() registers again.
		if (sManager == null)
		{
			sManager = (SensorManager) getSystemService(SENSOR_SERVICE);

			if(sManager != null)
			{
				Sensor sensor = sManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);

				if (sensor != null)
				{
					// Register once for Step Detection
					sManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
					Common.LogMessage("register(TYPE_STEP_DETECTOR)");
				}
				else
					Common.LogMessage("Step Detector isn't available");
			}
		}

		// The first tick comes after one second, and then one each second after that, so after
		// five ticks currtime is 5000.
		stepTimer = new Timer();
		stepTimer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				currtime += 1000;
			}
		}, 1000, 1000);

		Common.LogMessage("sensors are up and running.");
	}

	void stop()
	{
		if(stepTimer != null)
		{
			stepTimer.cancel();
			stepTimer = null;
		}

		// Walks with no counted steps are not stored.
		if(mSteps > 0)
		{
			try
			{
				DBHelper helper = new DBHelper(this);
				helper.addWalk(startTime, System.currentTimeMillis(), "user1", stride, mSteps, 0);
				helper.close();
				Common.LogMessage("Record added");
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		// Releasing a wake lock that is not held throws, hence the isHeld check.
		if(wakeLock != null && wakeLock.isHeld())
			wakeLock.release();

		if (sManager != null)
		{
			// Unregister from SensorManager when we are done, to avoid draining the battery.
			try
			{
				sManager.unregisterListener(this);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			sManager = null;
		}

		// Cleared only at the end, so isActive stays true while the walk is being saved.
		isActive = false;
		Common.LogMessage("sensors have been de-registered.");
	}

	public void onSensorChanged(SensorEvent event)
	{
		int type = event.sensor.getType();

		// This approach depends on the availability of the TYPE_STEP_DETECTOR sensor
		if (type == Sensor.TYPE_STEP_DETECTOR && event.values[0] == 1)
		{
			// The step detector reports a value of 1.0 for each detected step.
			this.mSteps++;
			Common.LogMessage("Steps: " + this.mSteps);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// Stub
	}

	/**
	 * Returns the whole seconds the timer has counted, in milliseconds, widened to long.
	 */
	long getCurrTime()
	{
		return currtime;
	}

	long getStartTime()
	{
		// This is 0 until start() has run.
		return this.startTime;
	}

	boolean isActive()
	{
		return isActive;
	}
}
