/*
 * Runs the main walking screen: a table of stored walks with totals, a live readout of the current
 * walk, and controls for a background step-counting and music service. On create it checks the
 * runtime permissions needed for the device's API level; once they are held it starts the
 * foreground service, listens for its refresh and play/pause broadcasts, and opens Settings if no
 * stride is stored. Each redraw reads the walks through a short-lived DBHelper. The service's
 * static singleton, metric flag and stride are shared state read throughout. Recording toggles the
 * service and a one-second UI timer together, and the menu exports or imports walks as CSV through
 * the system document pickers.
 */
package com.welberel.justwalking;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
	/**
	 * Created in onCreate. Every handler below uses it for messages and preferences, so none may
	 * run before that.
	 */
	private Common c;
	private MenuItem playPauseItem;
	/**
	 * Container for one Walk row per stored walk; BuildTable empties and refills it on each call.
	 */
	private TableLayout tl;
	private TextView steps, timer, distance, avgSpeed, steps2, distance2, kj2;
	/**
	 * Set only once every permission needed for the running API level is granted. It gates whether
	 * the service is started.
	 */
	private boolean hasPermission = false;
	/**
	 * Matches permission results back to the request made in onCreate. A result with any other
	 * code leaves hasPermission false and closes the screen.
	 */
	int permsRequestCode = 200;
	/**
	 * Null whenever no live readout is running; start and stop rely on this to avoid creating a
	 * second timer.
	 */
	private Timer tickTimer = null;
	/**
	 * Registered by startWalkingService and unregistered in onDestroy. A refresh broadcast redraws
	 * both the walk table and the totals panel, while a play/pause broadcast only updates the
	 * first navigation entry.
	 */
	private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				Common.LogMessage("action=" + action);
				if (action.equals(myService.ACTION_REFRESH)) {
					BuildTable();
					displayMain();
				} else if (action.equals(myService.ACTION_UPDATE_PLAYPAUSE)) {
					updatePlayPause();
				}
			}
		}
	};

	/**
	 * Back stops the walking service before closing the screen, so leaving this way ends step
	 * counting and playback as well.
	 */
	OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			MainActivity.this.stopService(new Intent(MainActivity.this.c.context, myService.class));
			finish();
		}
	};

	/**
	 * Receives the document chosen by ReadFromCSV. It opens the document read-only and passes the
	 * stream to readFromFile. The table is rebuilt even when the import fails, but the success
	 * message appears only when readFromFile returns true. Any exception is caught and only
	 * printed.
	 */
	ActivityResultLauncher<String> mGetContent = registerForActivityResult(new ActivityResultContracts.GetContent(),
			uri -> {
				try {
					ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
					// Either missing descriptor ends the import silently, without a message or a
					// table rebuild.
					if (parcelFileDescriptor == null) {
						return;
					}

					if (parcelFileDescriptor.getFileDescriptor() == null) {
						return;
					}

					FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());

					boolean imported = readFromFile(fileInputStream);
					fileInputStream.close();
					parcelFileDescriptor.close();
					BuildTable();
					if (imported)
						c.showMessage(getString(R.string.successfully_imported_from) + uri);
					Common.LogMessage(uri.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			});

	/**
	 * Receives the document the user chose to create for SaveToCSV. It opens it for writing and
	 * fills it through writeToFile.
	 */
	ActivityResultLauncher<String> mSetContent = registerForActivityResult(
			new ActivityResultContracts.CreateDocument("text/csv"),
			uri -> {
				try {
					ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "w");
					if (parcelFileDescriptor == null) {
						return;
					}

					if (parcelFileDescriptor.getFileDescriptor() == null) {
						return;
					}

					FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());

					writeToFile(fileOutputStream);
					fileOutputStream.close();
					parcelFileDescriptor.close();

					// Turns the returned document URI into a file path by cutting a fixed-length
					// prefix and restoring encoded slashes. The media scan below runs only if that
					// path names an existing file.
					String filePath = uri.toString().substring(67).replace("%2F", "/");
					File file = new File(filePath);

					if (file.exists()) {
						MediaScannerConnection.scanFile(c.context, new String[]{file.getAbsolutePath()}, null,
								(path, scannedUri) -> {
									Common.LogMessage("@@@@ Scanned " + path + ":");
									Common.LogMessage("@@@@ -> scannedUri=" + scannedUri);
								});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		c = new Common(this);
		getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
		steps = findViewById(R.id.steps);
		timer = findViewById(R.id.timer);
		distance = findViewById(R.id.distance);

		tl = findViewById(R.id.tableLayout1);

		// Handles taps on the bottom bar. Each branch calls myService.singleton, so a tap is first
		// checked against a service that has not started yet.
		BottomNavigationView navigation = findViewById(R.id.navigation);
		navigation.setOnItemSelectedListener(menuItem -> {
			// The service starts only after this returns, so the tap just starts it.
			if (myService.singleton == null) {
				startWalkingService();
				return true;
			}

			if (menuItem.getItemId() == R.id.playPause) {
				myService.singleton.playPause();
				updatePlayPause();
			} else if (menuItem.getItemId() == R.id.next) {
				myService.singleton.playSongs();
				updatePlayPause();
			} else if (menuItem.getItemId() == R.id.record) {
				setStartStopButton(menuItem);
			}
			// Clears the checked state after each tap so the buttons act as actions rather than a
			// selected tab.
			menuItem.setCheckable(false);
			return true;
		});

		// Makes every entry non-checkable from the start, matching what the listener does after
		// each tap.
		Menu menu = navigation.getMenu();
		for (int i = 0; i < menu.size(); i++)
			menu.getItem(i).setCheckable(false);

		// updatePlayPause updates this field, so the first navigation entry must remain the
		// play/pause one.
		playPauseItem = menu.getItem(0);
		// Sets the play/pause entry to match a service that is already playing, for example when
		// the screen is recreated while music runs.
		if (myService.singleton != null && myService.singleton.isPlaying()) {
			playPauseItem.setTitle(R.string.pause);
			playPauseItem.setIcon(android.R.drawable.ic_media_pause);
		} else {
			playPauseItem.setTitle(R.string.play);
			playPauseItem.setIcon(android.R.drawable.ic_media_play);
		}

		steps2 = findViewById(R.id.steps2);
		kj2 = findViewById(R.id.kj2);
		distance2 = findViewById(R.id.distance2);
		avgSpeed = findViewById(R.id.avgSpeed);

		TableRow tr1 = findViewById(R.id.tr1);
		TableRow tr2 = findViewById(R.id.tr2);

		// Tapping either totals row shows the all-walks totals again in the main readout,
		// replacing the figures of a walk that was tapped in the table.
		tr1.setOnClickListener(v -> displayMain());

		tr2.setOnClickListener(v -> displayMain());

		// Draws the table before any permission check, so stored walks are shown even if the
		// service never starts.
		BuildTable();

		// Which permissions are needed depends on the API level: none below 23, storage and phone
		// state below 29, activity recognition plus storage and phone state up to 32, and activity
		// recognition plus media audio and phone state from 33. When any is missing, the request
		// is made here and the service is started later from onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			hasPermission = true; // no need to check permissions before API 23.
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACTIVITY_RECOGNITION)
					== PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
					== PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO)
					== PackageManager.PERMISSION_GRANTED) {
				hasPermission = true;
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.ACTIVITY_RECOGNITION,
								Manifest.permission.READ_MEDIA_AUDIO,
								Manifest.permission.READ_PHONE_STATE},
						permsRequestCode);
			}
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
					== PackageManager.PERMISSION_GRANTED) {
				hasPermission = true;
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_PHONE_STATE},
						permsRequestCode);
			}
		} else {
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACTIVITY_RECOGNITION)
					== PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
					== PackageManager.PERMISSION_GRANTED) {
				hasPermission = true;
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.ACTIVITY_RECOGNITION,
								android.Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.READ_PHONE_STATE},
						permsRequestCode);
			}
		}
		if (hasPermission) {
			startWalkingService();
		}
	}

	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);

		hasPermission = false; // Assume we don't have them until we find we do.

		if (permsRequestCode == this.permsRequestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (grantResults.length >= 3
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED
					&& grantResults[2] == PackageManager.PERMISSION_GRANTED) {
				hasPermission = true;
			}
		} else if (permsRequestCode == this.permsRequestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (grantResults.length >= 3
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED
					&& grantResults[2] == PackageManager.PERMISSION_GRANTED) {
				hasPermission = true;
			}
		} else if (permsRequestCode == this.permsRequestCode) {
			if (grantResults.length >= 2
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				hasPermission = true;
			}
		}

		// Without every permission the screen shows why and closes. It does not ask again.
		if (!hasPermission) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				c.showMessage(getString(R.string.need_step_counting));
			} else {
				c.showMessage(getString(R.string.need_external_storage));
			}
			finish();
			return;
		}
		startWalkingService();
	}

	/**
	 * Starts the service in the foreground and registers the receiver for its broadcasts. From API
	 * 34 the receiver is registered as not exported, so only this app can reach it. A stride
	 * preference still at its default of -1 means none has been entered yet, so Settings is opened
	 * over this screen.
	 */
	void startWalkingService() {
		Common.LogMessage("JustWalking starting service.");

		Intent i = new Intent(this, myService.class);
		i.setAction(myService.STARTFOREGROUND_ACTION);
		ContextCompat.startForegroundService(this, i);

		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(myService.ACTION_REFRESH);
			intentFilter.addAction(myService.ACTION_UPDATE_PLAYPAUSE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				registerReceiver(serviceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(serviceReceiver, intentFilter);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (c.GetDoublePref("stride", -1) == -1) {
			startActivity(new Intent(this.getBaseContext(), Settings.class));
		}
	}

	/**
	 * Reads the service's playing state and shows the action that a tap would take next. It
	 * dereferences the service singleton, so it must only run once the service exists.
	 */
	private void updatePlayPause() {
		if (!myService.singleton.isPlaying()) {
			playPauseItem.setTitle(getString(R.string.play_song));
			playPauseItem.setIcon(android.R.drawable.ic_media_play);
		} else {
			playPauseItem.setTitle(getString(R.string.pause_song));
			playPauseItem.setIcon(android.R.drawable.ic_media_pause);
		}
	}

	/**
	 * Fills the main readout with the totals of all stored walks. Steps are shortened with integer
	 * division: 2,500 becomes "2k" and 1,500,000 becomes "1M". Exactly 1,000 stays "1000" because
	 * the tests are strictly greater.
	 */
	private void displayMain() {
		DBHelper db = new DBHelper(this);
		Walks w = db.getTotals();
		db.close();

		String strSteps;
		String strDistance;
		String strTimer;
		String strAvgSpeed;

		if (w.steps > 1000000) {
			strSteps = (w.steps / 1000000) + "M";
		} else if (w.steps > 1000) {
			strSteps = (w.steps / 1000) + "k";
		} else {
			strSteps = "" + w.steps;
		}

		steps.setText(strSteps);

		DecimalFormat df = new DecimalFormat("#,##0.00");

		// Stride is in centimetres. For example, 5,000 steps × 70 cm is 350,000 cm, which /100
		// gives 3,500 m and /1000 gives 3.5 km.
		double d = ((w.steps * w.stride) / 100) / 1000;
		strDistance = df.format(d) + "km";
		if (!myService.metric) {
			strDistance = df.format(.621371 * d) + "mi";
		}
		distance.setText(strDistance);

		// Splits elapsed whole seconds into h:mm:ss. For example, 3,725 s gives 1 hour, then 125 s
		// remain, giving 2 minutes and 5 seconds, shown as "1:02:05".
		double secs = Math.floor((((double) w.endTime - w.startTime) / 1000));

		double hours = secs / (3600);
		double i = Math.floor(hours);
		secs -= (3600 * i);
		double j = Math.floor(secs / 60);
		secs -= (60 * j);
		double k = Math.floor(secs);
		strTimer = String.format(Locale.ENGLISH, "%d:%02d:%02d", (int) i, (int) j, (int) k);
		timer.setText(strTimer);

		df = new DecimalFormat("0.0");
		// Uses the unrounded hours, so 3.5 km over 3,600 s is 3.5 per hour. For imperial units the
		// speed is scaled by the same km-to-mile factor as the distance.
		double s = (d / hours);
		if (!myService.metric) {
			s *= .621371;
		}

		strAvgSpeed = df.format(s);
		avgSpeed.setText(strAvgSpeed);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);

		return (true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.about:
				startActivity(new Intent(this.getBaseContext(), DialogActivity.class));
				return true;
			case R.id.download:
				SaveToCSV();
				return true;
			case R.id.removeall:
				// Deleting all records needs confirmation. Only OK wipes the database and redraws
				// the table.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.remove_all_records))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok), (dialog, id) -> {
							DBHelper db = new DBHelper(MainActivity.this);
							db.removeAll();
							db.close();
							Common.LogMessage("re-build table");
							BuildTable();
						})
						.setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.cancel());
				AlertDialog alert = builder.create();
				alert.show();

				return true;
			case R.id.settings:
				startActivity(new Intent(this.getBaseContext(), Settings.class));
				return true;
			case R.id.songinfo:
				// Uses the service singleton, so the song info entry expects the service to be
				// running.
				if (myService.singleton.isPlaying()) {
					c.showMessage(myService.trackName);
				} else {
					c.showMessage(getString(R.string.not_playing));
				}
				return true;
			case R.id.upload:
				ReadFromCSV();
				return true;
			default:
				return (super.onOptionsItemSelected(item));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws on every return to the screen, so changes made in Settings, such as the unit
		// system, appear in the headers and rows.
		BuildTable();
	}

	/**
	 * Toggles recording from the service's own active state rather than the button label. Starting
	 * also starts the one-second readout, and stopping ends it and redraws the table so the
	 * finished walk appears.
	 */
	void setStartStopButton(MenuItem item) {
		if (!myService.singleton.isActive()) {
			item.setTitle(R.string.stop);
			item.setIcon(R.drawable.recon);
			c.showMessage(getString(R.string.started_logging_steps));
			myService.singleton.start();
			start();
		} else {
			item.setTitle(R.string.record);
			item.setIcon(R.drawable.recoff);
			c.showMessage(getString(R.string.stopped_logging_steps));
			myService.singleton.stop();
			stop();
			BuildTable();
		}
	}

	/**
	 * Returns at once if a readout timer already exists. Otherwise it resets the readout to its
	 * defaults and ticks every second after a one-second delay. The TimerTask runs on the timer's
	 * own thread, so each tick posts its view updates to the UI thread.
	 */
	void start() {
		if (tickTimer != null) {
			return;
		}

		steps.setText(R.string.steps_default);

		if (myService.metric) {
			distance.setText(R.string.distance_default_met);
		} else {
			distance.setText(R.string.distance_default_imp);
		}

		timer.setText(R.string.timer_default);
		avgSpeed.setText(R.string.speed_default);

		tickTimer = new Timer();
		tickTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(() -> {
					// Uses the service's current walk time, formatted as h:mm:ss the same way as
					// in displayMain.
					double secs = Math.floor((myService.singleton.getCurrTime()) / 1000.0);

					double hours = secs / (3600);
					double i = Math.floor(hours);
					secs -= (3600 * i);
					double j = Math.floor(secs / 60);
					secs -= (60 * j);
					double k = Math.floor(secs);

					String s = String.format(Locale.ENGLISH, "%d:%02d:%02d", (int) i, (int) j, (int) k);
					timer.setText(s);
					updateScreen();
				});
			}
		}, 1000, 1000);
	}

	/**
	 * Cancels the timer and clears the field so a later start can create a new one. Calling it
	 * with no timer running does nothing.
	 */
	void stop() {
		if (tickTimer != null) {
			tickTimer.purge();
			tickTimer.cancel();
			tickTimer = null;
		}
	}

	/**
	 * Sets the column headers for the unit system, then rebuilds the table from the database. When
	 * getWalks returns null, the totals and speed are reset to their default texts and no rows are
	 * added.
	 */
	void BuildTable() {
		String strSteps;
		String strCal;
		String strKm;

		TextView kphText = findViewById(R.id.kph);
		kphText.setText(R.string.kph_met);
		if (!myService.metric) kphText.setText(R.string.kph_imp);

		TextView burntText = findViewById(R.id.burnt);
		burntText.setText(R.string.burnt_met);
		if (!myService.metric) burntText.setText(R.string.burnt_imp);

		TextView kmWalkedText = findViewById(R.id.kmwalked);
		kmWalkedText.setText(R.string.distance_met);
		if (!myService.metric) kmWalkedText.setText(R.string.distance_imp);

		tl.removeAllViews();
		DBHelper db = new DBHelper(this);
		ArrayList<Walks> walks = db.getWalks(90);
		db.close();

		if (walks == null) {
			steps2.setText(R.string.steps_default);

			if (myService.metric) {
				kj2.setText(R.string.kj_default);
			} else {
				kj2.setText(R.string.cal_default);
			}

			if (myService.metric) {
				distance2.setText(R.string.distance_default_met);
			} else {
				distance2.setText(R.string.distance_default_imp);
			}

			avgSpeed.setText(R.string.speed_default);
			return;
		}

		Walks totals = db.getTotals();
		Walks firstTime = db.getFirst();
		DecimalFormat df = new DecimalFormat("#,###");

		// Totals combine all walks. The energy figure comes from Common.getTotalKJ and, for
		// imperial units, is divided by 4.1848 and labelled cal.
		strSteps = (df.format(totals.steps));
		steps2.setText(strSteps);

		if (myService.metric) {
			strCal = (df.format(Common.getTotalKJ(totals, firstTime)) + "kj");
		} else {
			strCal = (df.format(Common.getTotalKJ(totals, firstTime) / 4.1848) + "cal");
		}

		kj2.setText(strCal);

		df = new DecimalFormat("#,##0.00");

		double d = ((totals.steps * totals.stride) / 100) / 1000;

		if (myService.metric) {
			strKm = (df.format(d) + "km");
		} else {
			d *= 0.621371;
			strKm = (df.format(d) + "mi");
		}

		distance2.setText(strKm);

		int sz = walks.size();
		for (int i = 0; i < sz; i++) {
			// Each row captures its walk's id and start time, because the listeners run later,
			// after the loop has moved on.
			Walk w = new Walk(this, walks.get(i), myService.metric);
			w.setLongClickable(true);

			final int id = walks.get(i).id;
			final long startTime = walks.get(i).startTime;

			// A long press asks to delete that single walk, naming it by its local start time. On
			// OK it removes the walk and redraws the whole table.
			w.setOnLongClickListener(arg0 -> {
				SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date dt = new Date(startTime);
				String startTime1 = ft.format(dt);
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(String.format(getString(R.string.are_you_sure_you_want_to_delete), startTime1))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
							DBHelper db1 = new DBHelper(MainActivity.this);
							db1.removeWalk(id);
							db1.close();
							Common.LogMessage("re-build table");
							BuildTable();
						})
						.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.cancel());
				AlertDialog alert = builder.create();
				alert.show();

				return true;
			});

			// A tap loads that walk by id and shows its steps, distance, duration and average
			// speed in the main readout, using the same arithmetic as displayMain.
			w.setOnClickListener(v -> {
				DecimalFormat df2 = new DecimalFormat("#,##0");

				Walks walk = db.getWalk(id);
				steps.setText(df2.format(walk.steps));
				df2 = new DecimalFormat("#,##0.00");
				double d1 = ((walk.steps * walk.stride) / 100) / 1000;

				String strDistance;
				if (myService.metric) {
					strDistance = df2.format(d1) + "km";
				} else {
					strDistance = df2.format(d1 * .621371) + "mi";
				}

				distance.setText(strDistance);

				double secs = Math.floor(((double) walk.endTime - walk.startTime) / 1000);

				double hours = secs / (3600);
				double i1 = Math.floor(hours);
				secs -= (3600 * i1);
				double j = Math.floor(secs / 60);
				secs -= (60 * j);
				double k = Math.floor(secs);

				String strTimer = String.format(Locale.ENGLISH, "%d:%02d:%02d", (int) i1, (int) j, (int) k);
				timer.setText(strTimer);

				df2 = new DecimalFormat("0.0");
				double s = (d1 / hours);
				if (!myService.metric) s *= .621371;
				String strAvgSpeed = df2.format(s);
				avgSpeed.setText(strAvgSpeed);
			});

			tl.addView(w);
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver is registered only once startWalkingService has run. Unregistering one that
		// is not registered throws, so that case is caught here.
		try {
			unregisterReceiver(serviceReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The timer ticks read the service, which Back stops with this screen.
		stop();
		super.onDestroy();
	}

	/**
	 * Called on each timer tick to show the current walk's live counts. Unlike the stored-walk
	 * figures, distance here uses the service's current stride. Speed divides by wall-clock time
	 * since the service's start time, so 1.2 km after 1,200 s reads 3.6.
	 */
	private void updateScreen() {
		DecimalFormat df = new DecimalFormat("#,##0");
		steps.setText(df.format(myService.singleton.mSteps));

		double d = ((myService.singleton.mSteps * myService.stride) / 100.0) / 1000.0;

		df = new DecimalFormat("0.00");

		String strDistance = df.format(d) + "km";

		if (!myService.metric) {
			strDistance = df.format(.621371 * d) + "mi";
		}

		distance.setText(strDistance);

		double secs = (System.currentTimeMillis() - myService.singleton.getStartTime()) / 1000.0;
		double s = (d / (secs / 3600));

		DecimalFormat df2 = new DecimalFormat("###0.0");
		String strAvgSpeed;
		if (myService.metric) {
			strAvgSpeed = df2.format(s);
		} else {
			strAvgSpeed = df2.format(.621371 * s);
		}

		avgSpeed.setText(strAvgSpeed);
	}

	/**
	 * Creates a JustWalking folder under Downloads before opening the picker. mkdirs returns false
	 * when the folder already exists, so that result is only logged. The picker accepts any file
	 * type, and the chosen one goes to mGetContent.
	 */
	void ReadFromCSV() {
		File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
		File file = new File(dir, "JustWalking");
		if (!file.mkdirs()) {
			Common.LogMessage("failed to make dirs, may already exist");
		}

		mGetContent.launch("*/*");
	}

	/**
	 * Builds an export name from the current local time, in the form
	 * JustWalking_yyyyMMdd-HHmmss.csv, and offers it as the suggested name in the create-document
	 * picker.
	 */
	void SaveToCSV() {
		@SuppressLint("SimpleDateFormat") final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
		String timer = formatter.format(new Date(System.currentTimeMillis()));

		String csvFileName = "JustWalking_" + timer + ".csv";

		File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
		File file = new File(dir, "JustWalking");
		if (!file.mkdirs()) {
			Common.LogMessage("failed to make dirs, may already exist");
		}

		mSetContent.launch(csvFileName);
	}

	/**
	 * Parses the whole file before touching the database, so a bad line aborts the import with
	 * nothing added. Any row with fewer than ten comma-separated fields, or a field that does not
	 * parse, throws; the exception is shown to the user and false is returned. Columns 10 to 13
	 * are skipped, and the sensor column is read only when at least 15 fields are present,
	 * otherwise it is 0.
	 */
	boolean readFromFile(FileInputStream fileInputStream) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));

			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			reader.close();

			String content = sb.toString();
			DBHelper db = new DBHelper(this);
			ArrayList<Walks> walks = new ArrayList<>();
			// The header tells the units: an export in inches and pounds is read back in cm and kg.
			boolean imperial = false;
			String[] splits = content.split("\n");
			for (String split : splits) {
				String[] fields = split.split(",");
				// A line whose first field is "id" is a header and is not stored. Its "(in)"
				// marker, written by writeToFile for imperial exports, switches the later rows to
				// conversion: inches are multiplied by 2.54 and pounds by 0.453592.
				if (fields[0].trim().equals("id")) {
					imperial = split.contains("(in)");
					continue;
				}
				Walks w = new Walks();
				w.id = Integer.parseInt(fields[0].trim());
				w.startTime = Long.parseLong(fields[1].trim());
				w.endTime = Long.parseLong(fields[2].trim());
				w.name = fields[3].trim();
				w.stride = Double.parseDouble(fields[4].trim()) * (imperial ? 2.54 : 1);
				w.steps = Integer.parseInt(fields[5].trim());
				w.height = Double.parseDouble(fields[6].trim()) * (imperial ? 2.54 : 1);
				w.weight = Double.parseDouble(fields[7].trim()) * (imperial ? 0.453592 : 1);
				w.dob = Long.parseLong(fields[8].trim());
				// Gender is stored as a boolean: only the exact text "male" gives true.
				w.gender = fields[9].trim().equals("male");
				if (fields.length >= 15) {
					w.sensor = Integer.parseInt(fields[14].trim());
				} else {
					w.sensor = 0;
				}

				walks.add(w);
			}

			db.addWalks(walks);
			return true;
		} catch (Exception ex) {
			c.showMessage(getString(R.string.something_went_wrong) + ex.getMessage());
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes a header matching the current unit system, then one toCSV line per stored walk. The
	 * imperial header contains the "(in)" marker that readFromFile uses to convert back. The
	 * caller closes the stream; on a null result from getWalks nothing is written, not even the
	 * header.
	 */
	void writeToFile(FileOutputStream fileOutputStream) {
		try {
			DBHelper db = new DBHelper(this);
			ArrayList<Walks> walks = db.getWalks(0);
			if (walks == null) {
				// nothing to write
				return;
			}

			if (myService.metric) {
				fileOutputStream.write(
						"id, startTime, endTime, username, stride (cm), steps, height (cm), weight (kg), dob, gender, kj, distance (km), time (hours), avg speed (kph), Sensor\n".getBytes());
			} else {
				fileOutputStream.write(
						"id, startTime, endTime, username, stride (in), steps, height (in), weight (lbs), dob, gender, cals, distance (mi), time (hours), avg speed (mph), Sensor\n".getBytes());
			}

			int sz = walks.size();
			for (int i = 0; i < sz; i++) {
				fileOutputStream.write(walks.get(i).toCSV(myService.metric).getBytes());
			}

			fileOutputStream.flush();
		} catch (Exception ex) {
			c.showMessage(getString(R.string.something_went_wrong) + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
