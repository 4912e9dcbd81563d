/*
 * Runs the main screen of a timer app, which the shown code builds as four tabs: a single up/down
 * stopwatch with a mark log, a list of up to ten countdowns, a list of up to ten extra
 * stopwatches, a GPS clock, and a code-built settings page. Settings and item state come from the
 * "MyTimer" SharedPreferences: loadPrefs reads them early in onCreate and restoreState reads the
 * rest once the views exist. savePrefs writes them back on pause, on exit and before handing over
 * to other activities. While the app is in front, a java.util.Timer posts tickRunnable to the main
 * handler once a second, and that advances every running counter. On resume, advanceTime catches
 * the counters up by the seconds elapsed since lastActiveTime; on pause, scheduleAlarms hands
 * running count-downs to AlarmManager. Around this sit dialogs for titles, colors, sounds and
 * feedback, background HTTP report threads, and ad placement in the two list tabs.
 */
package com.jalrino.itimer;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

@SuppressLint("ResourceType")
public class MyTimer extends TabActivity implements GestureDetector.OnGestureListener{
	
	/**
	 * Pixel size of the default display, read once in onCreate; used for swatch widths, banner
	 * rows, button widths and counter-size fitting.
	 */
	int screenWidth, screenHeight;
	/**
	 * langCode is the language code chosen by setLanguage and passed to other activities and web
	 * pages; systemLanguage holds the device language read in onCreate, while setLanguage and
	 * attachBaseContext read their own local copies.
	 */
	String langCode, systemLanguage;
	/**
	 * Holders placed first in the countdown and stopwatch lists; showAdBanner, showAdWebView and
	 * loadAds put ads into them, and showAdWebView empties both before use.
	 */
	public LinearLayout tab2Layout, tab3Layout;
	/**
	 * Fed every touch by dispatchTouchEvent; this activity is its listener, so onFling does the
	 * tab switching.
	 */
	GestureDetector gestureDetector;
	/**
	 * Three-second fade from transparent to opaque, played on the main counter when a count-down
	 * reaches zero in tickDown.
	 */
	Animation fadeIn;
	AlarmManager alarmManager; // alarm manager
	NotificationManager notificationManager; // notification manager
	/**
	 * Prepared in onCreate with the countdown content intent, auto-cancel, sound and light
	 * settings; nothing in this class posts it.
	 */
	public NotificationCompat.Builder notificationHelper;
	/**
	 * alarmIntent reopens this activity and serves the main count-down alarm; cdIntent reopens it
	 * with the "CD" extra that onCreate reads to jump to the countdown tab.
	 */
	PendingIntent alarmIntent, cdIntent;
	/**
	 * Button text sizes in sp; 0 means not fitted yet, so onCreate measures them once after layout
	 * and savePrefs keeps them for later launches.
	 */
	int startTextSize, resetTextSize, markTextSize;
	/**
	 * Main counter text size in sp for landscape (H) and for portrait or square (V); 0 means not
	 * fitted yet for that orientation.
	 */
	int counterSizeH, counterSizeV;
	// AlertDialogs
	private AlertDialog currentDialog;
	/**
	 * Builder reused by showGpsDialog; the dialog it creates is kept in currentDialog so the next
	 * one can dismiss it first.
	 */
	private AlertDialog.Builder dialogBuilder;
	/**
	 * Wall-clock time of the last onResume that found an earlier tick.
	 */
	private long resumeTime; // the system current milliseconds
	private AdView adViewTab2, adViewTab3; // banner ad view for the 2nd and 3rd tabs
	/**
	 * The activity's own TabHost; tab index 1 holds the countdown list and index 2 the stopwatch
	 * list, which showAdWebView relies on.
	 */
	private TabHost tabHost;
	/**
	 * Scroll views of the stopwatch list, the countdown list and the main stopwatch page; each is
	 * scrolled to its end after rows or log lines are added.
	 */
	private ScrollView tab3Scroll, tab2Scroll, tab1Scroll;
	/**
	 * Created lazily by showAdWebView with JavaScript on, reused afterwards and destroyed in
	 * onDestroy.
	 */
	WebView adWebView;
	/**
	 * The last toast shown; showToast cancels it so a new message replaces it instead of queueing
	 * behind it.
	 */
	Toast toast;
	/**
	 * Layout whose background shows the grid chosen by gridType: 0 none, 1 to 3 one of three tiled
	 * drawables.
	 */
	LinearLayout gridLayout;
	Vibrator vibrator;
	/**
	 * Shared scratch calendar; many methods replace it with Calendar.getInstance(), so its value
	 * only holds right after the assignment in the same method.
	 */
	public Calendar calendar;
	/**
	 * Non-null only while settings are being read or written: onCreate nulls it after restoring
	 * state and savePrefs nulls it after commit.
	 */
	SharedPreferences prefs;
	/**
	 * adShowCount counts house ads shown since showAdBanner last reset it; ratingValue is the last
	 * star rating, 0 to 5.
	 */
	byte adShowCount, ratingValue;
	/**
	 * Background swatches as "#RRGGBB" text, used by the color dialog and by pickRandomColor for
	 * new items; addToColorList keeps at most 10, dropping the oldest.
	 */
	ArrayList<String> colorList;
	/**
	 * Text-color swatches in the same format, starting with three entries and capped at 10 by
	 * addToPresetList.
	 */
	ArrayList<String> presetList;
	/**
	 * Main background color as ARGB; applyTheme also derives a slightly darker shade from it.
	 */
	int backgroundColor;
	private LocationManager locationManager; 
	private LocationListener locationListener;
	/**
	 * Language choice: 0 follows the device, 1 to 13 pick a fixed locale; read in
	 * attachBaseContext and saved as "btyLang".
	 */
	private byte langIndex;
	/**
	 * Non-null from onResume until onPause or onDestroy cancels it; onResume only creates one when
	 * it is null, so at most one timer ticks.
	 */
	private Timer refreshTimer;
	private LinearLayout
		tab3Items,
		tab2Items,
		tab4Layout,
		settingsLayout,
		tab1Row1,
		tab1Row2;
	private TextView
		stopWatchText,
		markText;
	private Button
		startStopButton,
		resetButton,
		setTimeButton,
		markStButton,
		markScButton,
		addPmButton,
		addCdButton,
		stallButton,		
		spallButton;
	private RadioGroup
		upDownGroup;
	private RadioButton
		upRadio,
		downRadio;
	/**
	 * Speech engine created in onCreate and shut down in onDestroy; it speaks the count-down
	 * finish message.
	 */
	private TextToSpeech tts;
	/**
	 * Compared with adVersion in showAdBanner: a house ad is only built while adTotal is greater.
	 */
	int adTotal;
	// statistics for ServerSyncThread
	boolean statisticEnabled = false;
	/**
	 * networkType and networkName are filled by startServerSync just before the sync thread
	 * starts; the others start empty.
	 */
	String deviceCapabilities = "", clientId = "", networkType = "", networkName = "", downloadedUsers = "";
	int userCount = 0;
	// GPS Views
	TextView gpsTime, gpsDelta, gpsTimeT, gpsDeltaT, gpsDeltaU;	
	LinearLayout gpsClock;
	/**
	 * Original tab indicator height; onCreate shrinks each of the four indicators to 70% of it.
	 */
	double tabHeight;
	float density;
	public boolean locationPermissionAsked = false; // asked or not
	public boolean wantGps = false; // whether the user wants GPS time
	public boolean gpsActive = false; // whether the location updates are on
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private final int permissionRequestCode = 123;
	/**
	 * Allows one system permission request; requestLocationPermission clears it and only the
	 * confirm dialog's OK sets it again.
	 */
	private boolean canRequestPermission = true;
	/**
	 * Shows the GPS delta with at most two decimals, e.g. 1.254 becomes "1.25".
	 */
	DecimalFormat decimalFormat = new DecimalFormat("#.##");
	/**
	 * Time (ms) carried by the latest GPS fix; 0 until the first fix arrives.
	 */
	long gpsTimeMillis = 0; // GPS Time in ms
	/**
	 * Starts true with no animation running, so the clock is still until a first fix comes; after
	 * that, tickRunnable starts the blink once fixes are over 2 s old and stops it when a fresh
	 * one arrives.
	 */
	private boolean blinking = true;
	/**
	 * Main counter value in seconds at start or at the last split mark; recordMark measures splits
	 * from it.
	 */
	int markedSeconds = 0;
	/**
	 * Prefix for store links; a package name is appended, as in showRateDialog and house-ad
	 * clicks.
	 */
	String marketUrl = "market://details?id=";
	/**
	 * countryCode is compared with the device country in showAdBanner; dismissedAds is the encoded
	 * text read by isAdAllowed.
	 */
	String countryCode = "", dismissedAds="";
	/**
	 * Ad slot index; values above -2 make showAdBanner consult isAdAllowed, and -1 asks it only
	 * for the standard flag.
	 */
	int adPosition = 0;
	/**
	 * Passed on to the backup and account activities; onCreate sets it only when launched back
	 * from them.
	 */
	String accountId = null; // to share with other activities
	/**
	 * Persisted font size passed to the account and analysis activities.
	 */
	private byte fontSize = 20;
	String adUnitId = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * retryAllowed permits a single resend of sendErrorReport against the default server after a
	 * failure.
	 */
	boolean retryAllowed = true, dataReady = true, adLoaded = false;
	int sdkVersion = Build.VERSION.SDK_INT, baseTextSize = 20;
	final int minTextSize = 20;
	/**
	 * Capacity of the stopwatch and countdown arrays; the add buttons are disabled once a list is
	 * full.
	 */
	final byte maxStopwatches = 10, maxCountdowns = 10; // maximum number of items
	String adUrl = "", adTitle = "";
	//the Stopwatch part
	private boolean stopwatchRunning = false, countingUp = true, firstLoad = true; // running or not
	/**
	 * Main counter, kept with minutes and seconds in 0..59 by tickUp, tickDown and advanceTime;
	 * hours have no upper limit.
	 */
	private int swHours = 0, swMinutes = 0, swSeconds = 0;
	/**
	 * Counter value when the main stopwatch was last started; tickDown restores it when a
	 * count-down finishes, and savePrefs stores it as total seconds.
	 */
	private int startHours = 0, startMinutes = 0, startSeconds = 0; // to save the stopwatch record
	/**
	 * Updated at each tick and saved as "lastTimer"; onResume measures the time spent away from
	 * it.
	 */
	private long lastActiveTime = 0; // the system current milliseconds
	int textColor = 0xFF444444; // colors
	/**
	 * Text of the mark log under the main counter; start, stop and mark lines are appended, each
	 * with a leading newline.
	 */
	private String markLog = "";	
	/**
	 * Number of used slots; entries 0 to count-1 of each array are non-null, and each item's index
	 * field equals its slot.
	 */
	private byte stopwatchCount = 0, countdownCount = 0; // to track the number of items
	private StopwatchItem[] stopwatches = new StopwatchItem[maxStopwatches];
	private CountdownItem[] countdowns = new CountdownItem[maxCountdowns];
	boolean showExitConfirm = true;
	/**
	 * Broadcast alarms for running countdowns, indexed like countdowns; request code is index + 1
	 * so each item has its own PendingIntent.
	 */
	PendingIntent[] alarmIntents = new PendingIntent[maxCountdowns];
	/**
	 * Settings page buttons; button i gets id 2000 + i, dispatched by the settings listener built
	 * in onCreate.
	 */
	private Button[] settingButtons = new Button[11];
	/**
	 * Shared layout params for dialog rows; onCreate sets their margins and every later dialog
	 * reuses these same objects.
	 */
	LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	/**
	 * Created with the activity and released in onDestroy; plays the count-down finish tone.
	 */
	final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
	/**
	 * Grid background choice 0 to 3, set by the grid dialog and by night mode, persisted as
	 * "intGridType".
	 */
	int gridType = 0;
	/**
	 * Base of the report URL; loadPrefs reads it, resetBaseUrl restores the default and savePrefs
	 * keeps it.
	 */
	String baseUrl = ""; // the server's address
	/**
	 * adVersion is the last ad version treated as seen; exitCount counts launches up to 29 and
	 * decides when the rating dialog appears.
	 */
	private int adVersion = 0, exitCount = 0;
	/**
	 * Pixels per dp truncated to an int in onCreate; multiplied with dp values for margins and
	 * sizes.
	 */
	public int dip = 1;
	/**
	 * Configuration orientation at onCreate; picks which counter text size applies.
	 */
	int orientation = 0;
	/**
	 * Persisted switches for the finish alert (voice, tone, vibration), night mode, the tutorial
	 * and the night-mode prompt at launch.
	 */
	private boolean voiceEnabled = true, toneEnabled = true, vibrateEnabled = true, nightMode = false,
			firstLaunch = true, launchReminder = true;
	boolean firstLaunch2 = true;
	/**
	 * Countdown index received in the "almItem" extra when opened from a countdown notification.
	 */
	String alarmItem = null;
	private Random random = new Random();
	/**
	 * Main-thread handler: tickRunnable and report retries are posted here because the Timer and
	 * network threads must not touch views.
	 */
	final Handler handler = new Handler(); // main handler
	/**
	 * scrollHandler delays log scrolling and first-run button fitting; sizeHandler delays counter
	 * size fitting.
	 */
	final Handler scrollHandler = new Handler();// scrollview-related handler
	final Handler sizeHandler = new Handler();
	
	// per-second runnable
	final Runnable tickRunnable = new Runnable(){
		@Override
		public void run() {
			// The tick is stamped first so that onResume, and savePrefs through "lastTimer",
			// measure absence from the latest tick.
			lastActiveTime = System.currentTimeMillis();
			// blink the GPS clock while no fresh GPS time arrives
			if (lastActiveTime - gpsTimeMillis > 2000){
				if (!blinking) startBlink();
			}
			else if (blinking) stopBlink();
			// The main counter moves only while running; tickDown may stop it and restore its
			// start value within this same tick.
			if (stopwatchRunning){
				if (countingUp) tickUp();
				else tickDown();
				stopWatchText.setText(swHours + ":" + swMinutes + ":" + swSeconds);
			}
			// Item ticks run after the main counter; stopped items keep their values.
			for (byte i = 0; i < stopwatchCount; i++){
				if (stopwatches[i].running) stopwatches[i].tick();
			}
			for (byte i = 0; i < countdownCount; i++){
				if (countdowns[i].running) countdowns[i].tick();
			}
		}
	};
	
	// point back to the default server
	final void resetBaseUrl(){
		// Default server used when a report to the stored base fails.
		baseUrl = "http://apps.example";
	}
	
	// start the background thread
	final void startServerSync(){
		// Without a connection no sync starts; the thread receives this activity and can read the
		// network fields set here.
		if (!DeviceUtils.isNetworkConnected(this)) return;
		// Relies on an active network existing once the connectivity check has passed.
		NetworkInfo network = ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		networkType = network.getTypeName();
		networkName = network.getExtraInfo();
		(new ServerSyncThread(this)).start();
	}
	
	// the hardware part of the statistics line
	final String getHardwareInfo(){
		// Five values joined by "^": CPU max GHz, core count, RAM GB, the cpuinfo "Hardware" line
		// and data storage GB, e.g. "1.8^8^3.63^Hardware : X^26".
		return readCpuMaxFreq() + "^" + countCpuCores() + "^" + readMemTotalGb() + "^" +
				readCpuHardware() + "^" + readStorageGb();
	}
	
	// the first 6 and 8 hex digits of the Wi-Fi MAC address ("" when it can't be read)
	final String getMac6(){
		return readMacHex(6);
	}
	
	final String getMac8(){
		return readMacHex(8);
	}
	
	/**
	 * Reads the MAC of the "wlan0" interface as upper-case hex and keeps the first digits, e.g.
	 * bytes AA BB CC DD EE FF give "AABBCC" for 6 and "AABBCCDD" for 8; any failure, such as no
	 * such interface or no address, gives "".
	 */
	private String readMacHex(int digits){
		try{
			StringBuilder mac = new StringBuilder();
			// "%02X" gives two digits per byte; Formatter maps a negative byte to its unsigned
			// value, so -1 becomes "FF".
			for (byte b : NetworkInterface.getByName("wlan0").getHardwareAddress()) mac.append(String.format("%02X", b));
			return mac.substring(0, digits);
		}
		catch (Exception e){return "";}
	}
	
	// 1 when the device has Bluetooth, else 0
	final int getBluetoothInfo(){
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) ? 1 : 0;
	}
	
	// 1 when the device has Bluetooth Low Energy, else 0
	final int getBleInfo(){
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ? 1 : 0;
	}
	
	// the Bluetooth adapter's state (BluetoothAdapter.STATE_*), or -1 with no adapter
	final int getBluetoothEnumCode(){
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return (adapter == null) ? -1 : adapter.getState();
	}
	
	// accepts the cpu0, cpu1, ... folders of /sys/devices/system/cpu
	static class CpuDirFilter implements FileFilter{
		public boolean accept(File file){
			return Pattern.matches("cpu[0-9]+", file.getName());
		}
	}
	
	/**
	 * Reads cpu0's maximum frequency in kHz and returns GHz, e.g. 1800000 becomes 1.8; 0.0 when
	 * the file is missing or unreadable.
	 */
	final double readCpuMaxFreq(){
		double cpuMaxFreq = 0.0d;
		try {
            RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            String line = reader.readLine();
            reader.close();
            cpuMaxFreq = Double.parseDouble(line);
	        } catch (Exception ex) {}
		return cpuMaxFreq / 1000000d;
	}
	
	/**
	 * Counts the cpuN folders; if listing fails, listFiles returns null, .length throws and the
	 * result falls back to 1.
	 */
	final int countCpuCores(){
		try{
			File dir = new File("/sys/devices/system/cpu/");
			File[] files = dir.listFiles(new CpuDirFilter());
			return files.length;
		}
		catch (Exception e){return 1;}
	}
	
	/**
	 * The first line of /proc/meminfo is read as "MemTotal: <kB> kB"; token 1 is the kB value,
	 * divided twice by 1024, e.g. 3809456 kB gives about 3.63; 0.0 on any failure.
	 */
	final double readMemTotalGb(){
		try
		{
		  BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
		  double memTotal = Double.valueOf(reader.readLine().split("\\s+")[1]) / 1024 / 1024;
		  reader.close();
		  return memTotal;
		}
		catch (Exception ex){return 0.0d;}
		}
	
	/**
	 * Returns the first /proc/cpuinfo line containing "Hardware", or null when the file has none,
	 * since the loop then ends with line null; if opening fails the initial "" comes back.
	 */
	final String readCpuHardware(){
		String line = "";
		try{
			RandomAccessFile reader = new RandomAccessFile("/proc/cpuinfo", "r");
			do{
				line = reader.readLine();
				if ((line != null) && (line.contains("Hardware"))) break;
			}
			while(line != null);
			reader.close();
			return line;
		}
		catch (Exception e){return line;}
	}
	
	/**
	 * Total size of the data partition in whole GB; the long cast comes before multiplying so
	 * block count times block size cannot overflow int, e.g. 7000000 blocks of 4096 bytes give 26.
	 */
	final int readStorageGb(){
		StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
		return (int)((long)statFs.getBlockCount() * statFs.getBlockSize() / 1024 / 1024 / 1024);
	}
	 
	// go to the unloading activity, which passes on the language index
	private void openLanguageSetting() {
		// Prepare intents
		Intent unloadIntent = new Intent(getApplicationContext(), UnloadActivity.class);
		// Hands control to UnloadActivity with the language index, background color and code, then
		// this activity finishes; onCreate treats a launch with type 1 as carrying a new language
		// index in "value".
		unloadIntent.putExtra("type", (byte)1); // request a unloading animation
		unloadIntent.putExtra("value", langIndex); // pass on lang index
		unloadIntent.putExtra("bgc", backgroundColor);
		unloadIntent.putExtra("ori", 11);
		unloadIntent.putExtra("strLang", langCode);		
		// Fire the unloading activity
		startActivity(unloadIntent);
		finish();
	}
		
	// start listening for location callbacks
	private void requestGpsUpdates(){
		// With no GPS provider this shows dialog 1 and with GPS switched off dialog 2; otherwise,
		// if the permission is held or the platform predates runtime permissions, it asks for
		// fixes every 1000 ms with no distance limit. Without the permission nothing happens here,
		// since checkLocationPermission does the asking.
		if (!gpsActive) // keep just one listener
		{
			if (locationManager != null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
			{
				if (!(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)))  // GPS switched off
				{
					showGpsDialog(2);
					return;
				}

				// try to ask for GPS info
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
						ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
							== PackageManager.PERMISSION_GRANTED) {
					// gpsActive stays true until stopGps, which onPause and onDestroy call.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
					gpsActive = true;
				}
			}
			else showGpsDialog(1); // no GPS provider available
		}
	}
	
	// set the alarm for next timer time
	private void scheduleAlarms(){		
		// Set alarm intent if stopwatch is running
		if (stopwatchRunning && !countingUp) //down count mode
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 
			((swHours * 60 * 60 + swMinutes * 60 + swSeconds - 5) * 1000), alarmIntent);

		// for countdowns
		Intent countdownIntent = new Intent(this, BCHandler.class); // instantiate the intent to work with
		// Called from onPause. The main count-down alarm above fires 5 s before zero, e.g. 0:1:30
		// left gives now + 85000 ms; with under 5 s left the time is already past and AlarmManager
		// fires it at once. Countdown alarms go to BCHandler with this action, and onResume
		// cancels them all again.
		countdownIntent.setAction("com.jalrino.itimer.wakeupNotification");
		for (byte i = 0; i < countdownCount; i++){
			if (countdowns[i].running){
				// One Intent is reused; each item's extras overwrite the previous ones, and
				// FLAG_UPDATE_CURRENT writes them into that item's PendingIntent.
				countdownIntent.putExtra("Item", countdowns[i].titleText.getText()); // pass the item title
				countdownIntent.putExtra("i", String.valueOf(i)); // pass the sequence no.
				// Request code i + 1 keeps item PendingIntents apart and away from code 0 of
				// alarmIntent; onResume cancels codes 1 to maxCountdowns with an equal intent.
				alarmIntents[i] = PendingIntent.getBroadcast(getApplicationContext(), i + 1, countdownIntent,
						PendingIntent.FLAG_UPDATE_CURRENT); // instantiate the alarm
				// savedTime is an absolute wall-clock target in ms, so RTC_WAKEUP fires at the
				// target even after this activity is gone.
				alarmManager.set(AlarmManager.RTC_WAKEUP, countdowns[i].savedTime, alarmIntents[i]);
			}
		}
	}
	
	// show the Tutorial
	private void openTutorial(){
		// Prepare intents
		Intent tutorialIntent = new Intent(getApplicationContext(), TutorialCV.class);
		// onCreate calls this before any view is built when firstLaunch is set; finishing here
		// lets the tutorial replace this screen.
		tutorialIntent.putExtra("strLang", langCode);	
		// Fire the Tutorial
		startActivity(tutorialIntent);
		finish();
	}

	// build the animation to textview
	private Animation createFadeAnimation(){
		// Fades from 10% to 50% opacity over 1.5 s and, with fill-after, stays at 50%;
		// showAdBanner applies it to both ad holders.
		AlphaAnimation fadeAnim = new AlphaAnimation(0.1f, 0.5f);
		fadeAnim.setDuration(1500);
		fadeAnim.setInterpolator(new LinearInterpolator()); // always the same strength
		fadeAnim.setFillAfter(true);
		return fadeAnim;
		}

	// rate dialog	
	private void showRateDialog(){
		// Shown from the exit confirmation. A rating of 4 or 5 opens the store page; a lower
		// rating first reveals a suggestion box and relabels the button, and the second press
		// sends the text. In every outcome except that first reveal the dialog closes and the
		// activity finishes, and the onPause that follows saves ratingValue.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		// Rating bar (for app rating)
		final RatingBar rateBar = new RatingBar(this);
		LinearLayout.LayoutParams vP = new LinearLayout.LayoutParams(
	             LinearLayout.LayoutParams.WRAP_CONTENT,
	                  LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are in dp through dip, e.g. dip 3 gives 24 px side margins.
		vP.setMargins(dip * 8, dip * 12, dip * 8, 0);
		final LinearLayout.LayoutParams vP2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		vP2.setMargins(dip * 8, 0, dip * 8, dip * 15);	
		rateBar.setNumStars(5);
		rateBar.setMax(5);
		rateBar.setRating(ratingValue);
		LinearLayout.LayoutParams hP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);	
		final LinearLayout distLayout = new LinearLayout(this);
		distLayout.setGravity(Gravity.RIGHT);
		distLayout.setLayoutParams(hP);
		final LinearLayout versionLayout = new LinearLayout(this);
		versionLayout.setOrientation(LinearLayout.HORIZONTAL);
		TextView versionText = new TextView(this);
		// The version shown is the fixed 2.7, not the package's version name.
		versionText.setText(getString(R.string.Version) + " " +  2.7);
		versionText.setTextColor(Color.DKGRAY);
		final TextView shareWith = new TextView(this);
		shareWith.setTextSize(20);
		shareWith.setTextColor(Color.DKGRAY);
		shareWith.setText(getString(R.string.shareWith));
		ImageView shareIcon = new ImageView(this);
		shareIcon.setImageResource(R.drawable.iv_share2);
		shareIcon.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		        shareIntent.setType("text/plain");
		        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.shareWith) + "\n\n\n" + "http://www.apps.example/mobileApps/iTimer.html");				
				startActivity(Intent.createChooser(shareIntent, getString(R.string.shareWith)));
			}
		});
		distLayout.addView(shareIcon, new LinearLayout.LayoutParams(60 * dip, 50 * dip));
		versionLayout.addView(versionText);
		versionLayout.addView(distLayout);
		final TextView suggestText = new TextView(this);
		suggestText.setTextSize(20);
		suggestText.setTextColor(Color.BLACK);
		suggestText.setText(getString(R.string.suggest));
		suggestText.setVisibility(View.GONE);
		final TextView rateHint = new TextView(this);
		rateHint.setTextSize(20);
		rateHint.setTextColor(Color.DKGRAY);
		rateHint.setText(getString(R.string.rate5));
		final EditText suggestInput = new EditText(this);
		suggestInput.setSingleLine(false);
		suggestInput.setLines(3);
		suggestInput.setVisibility(View.GONE);
		final Button nextButton = new Button(this);
		nextButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		nextButton.setTextSize(35);
		nextButton.setText(">");
		nextButton.setTextColor(Color.WHITE);
		nextButton.setPadding(0, 0, 0, 0);
		nextButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				// getRating returns a float; the byte cast drops the fraction, e.g. 3.5 stars
				// becomes 3.
				ratingValue = (byte)rateBar.getRating();				
				if (ratingValue >= 4){
					try{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(marketUrl + "com.jalrino.itimer"));
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
					catch (Exception e){
						// A failed store launch is reported with tag 14, then the dialog still
						// closes and the activity finishes.
						sendErrorReport("ZXJyb3I", "14", true);
					}
				}
				else{
					// The button label doubles as the step marker: ">" means the suggestion box is
					// still hidden.
					if (!nextButton.getText().toString().equals(">")){
						// Fallback payload sent if UTF-8 encoding fails.
						String reportActual = "ZXJyb3I=";
						try{
							byte[] suggestBytes = suggestInput.getText().toString().getBytes("UTF-8");
							// NO_WRAP keeps the Base64 on one line; sendErrorReport then
							// URL-encodes it into the POST body.
							reportActual = new String(Base64.encode(suggestBytes, Base64.NO_WRAP), "UTF-8");
						}
						catch(UnsupportedEncodingException e){}
						// Server upload					
						showToast(getString(R.string.thankSuggest));
						sendErrorReport(reportActual, "14", true);
					}
					else{
						suggestText.setVisibility(View.VISIBLE);
						suggestInput.setVisibility(View.VISIBLE);
						suggestInput.setSelection(0);
						suggestInput.setTextColor(Color.DKGRAY);
						// After this relabel the next press takes the send branch, and the early
						// return keeps the dialog open for typing.
						nextButton.setText(">" + " " + getString(R.string.suggest));
						return;
					}
				}
				dialog.dismiss(); 
				finish();  
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(0, 6 * dip, 0, 0);
		layout.addView(versionLayout, textParams);
		layout.addView(shareWith, textParams);
		layout.addView(rateBar, vP);
		layout.addView(rateHint, vP);
		layout.addView(suggestText, textParams);
		layout.addView(suggestInput, textParams);
		layout.addView(nextButton, vP2);
		dialog.setView(layout, 0, 0, 0, 0); 
		dialog.show();
	}

	// Suggestion dialog to call sendErrorReport
	private void showSuggestDialog(){
		// Same suggestion upload as the low-rating path of showRateDialog, but this one only
		// closes itself and thanks the user, without finishing the activity.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		LinearLayout.LayoutParams vP = new LinearLayout.LayoutParams(
	             LinearLayout.LayoutParams.FILL_PARENT,
	                  LinearLayout.LayoutParams.FILL_PARENT);
		vP.setMargins(dip * 8, dip * 12, dip * 8, dip * 10);
		final TextView suggestText = new TextView(this);
		suggestText.setTextSize(20);
		suggestText.setTextColor(Color.BLACK);
		suggestText.setText(getString(R.string.suggest));
		final EditText suggestInput = new EditText(this);
		suggestInput.setSingleLine(false);
		suggestInput.setLines(3);
		final Button nextBtn = new Button(this);
		nextBtn.setBackgroundResource(R.drawable.shap_btn_rect_b);
		nextBtn.setTextSize(35);
		nextBtn.setText(">");
		nextBtn.setTextColor(Color.WHITE);
		nextBtn.setPadding(0, 0, 0, 0);
		nextBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				String reportActual = "ZXJyb3I=";
				try{
					byte[] suggestBytes = suggestInput.getText().toString().getBytes("UTF-8");
					reportActual = new String(Base64.encode(suggestBytes, Base64.NO_WRAP), "UTF-8");
				}
				catch(UnsupportedEncodingException e){}
				// Server upload
				sendErrorReport(reportActual, "14", true);
				dialog.dismiss();  
				showToast(getString(R.string.thankSuggest));
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(0, 6 * dip, 0, 10 * dip);
		layout.addView(suggestText, textParams);
		layout.addView(suggestInput, textParams);
		layout.addView(nextBtn, vP);
		dialog.setView(layout, 0, 0, 0, 0); 
		dialog.show();
	}

	// contact dialog to call other dialogs
	private void showContactDialog(){
		// Two buttons share one listener keyed by view id: 2005 opens the suggestion dialog, 2006
		// starts an email compose; any other id returns without closing.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		View.OnClickListener contactListener = new View.OnClickListener() {
			public void onClick(View v){
				switch(v.getId()){
					case 2005:showSuggestDialog();
						break;
					// With no mail app the launch throws, which is swallowed; the dialog closes
					// either way.
					case 2006:try{
								Intent statusIntent = new Intent(android.content.Intent.ACTION_SENDTO);
								statusIntent.setType("text/plain");
								statusIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[App: " + getString(R.string.app_name) + "]");
								statusIntent.putExtra(android.content.Intent.EXTRA_TEXT, ""); // blank text body
								statusIntent.setData(Uri.parse("mailto:support@apps.example"));
								statusIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(statusIntent);
							} catch (Exception e) {}
						break;
					default: return;
				}
				dialog.dismiss();
			}
		};
		Button messageButton = new Button(this);
		messageButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		messageButton.setTextSize(20);
		messageButton.setText(getString(R.string.message));
		Button emailButton = new Button(this);
		emailButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		emailButton.setTextSize(20);
		emailButton.setText(getString(R.string.email));
		emailButton.setOnClickListener(contactListener);
		emailButton.setId(2006);
		messageButton.setOnClickListener(contactListener);
		messageButton.setId(2005);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(0, 15 * dip, 0, 15 * dip);
		layout.addView(messageButton, textParams);
		layout.addView(emailButton, buttonParams);
		dialog.setView(layout, 0, 0, 0, 0); 
		dialog.show();
	}

	// web dialog to call other dialogs
	private void showInfoDialog(){
		// Four buttons share one listener keyed by id: 2005 opens the website, 2006 (labelled
		// suggest) opens the contact dialog, 2007 and 2008 show the terms and privacy pages; each
		// choice closes this dialog.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		View.OnClickListener infoDialogListener = new View.OnClickListener() {
			public void onClick(View v){
				switch(v.getId()){
					case 2005:try{
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("http://apps.example/mobileApps"));
								startActivity(intent);
							}
							catch (Exception e){}
						break;
					case 2006:showContactDialog(); break;
					// showWebDialog appends langCode, so the page is requested with "lang=de" for
					// German.
					case 2007:showWebDialog("http://apps.example/terms?lang=");
						break;
					case 2008:showWebDialog("http://apps.example/privacy_policy?lang=");
						break;
					default: return;
				}
				dialog.dismiss();
			}
		};		
		// webpage button
		Button webPageButton = new Button(this);
		webPageButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		webPageButton.setTextSize(20);
		webPageButton.setText(getString(R.string.website));
		// suggest button
		Button suggestButton = new Button(this);
		suggestButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		suggestButton.setTextSize(20);
		suggestButton.setText(getString(R.string.suggest));
		// terms and conditions
		Button termsButton = new Button(this);
		termsButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		termsButton.setTextSize(20);
		termsButton.setText(getString(R.string.terms));
		// privacy
		Button privacyButton = new Button(this);
		privacyButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		privacyButton.setTextSize(20);
		privacyButton.setText(getString(R.string.privacy));
		webPageButton.setOnClickListener(infoDialogListener);
		webPageButton.setId(2005);
		suggestButton.setOnClickListener(infoDialogListener);
		suggestButton.setId(2006);
		termsButton.setOnClickListener(infoDialogListener);
		termsButton.setId(2007);
		privacyButton.setOnClickListener(infoDialogListener);
		privacyButton.setId(2008);
		TextView versionText = new TextView(this);
		versionText.setText(getString(R.string.Version) + " " +  2.7);
		versionText.setTextColor(Color.DKGRAY);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(0, 6 * dip, 0, 10 * dip);
		layout.addView(versionText, textParams);
		layout.addView(webPageButton, buttonParams);
		layout.addView(suggestButton, buttonParams);
		layout.addView(termsButton, buttonParams);
		layout.addView(privacyButton, buttonParams);
		dialog.setView(layout, 0, 0, 0, 0); 
		dialog.show();
	}

	// inform user that requested the info denied before
	private void showLocationDeniedDialog() {
		// Reached when the permission was denied and the system will not ask again; OK opens this
		// app's details page in system settings, Cancel finishes the activity, and the dialog
		// cannot be dismissed otherwise.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.noAsk));
		builder.setPositiveButton(getString(R.string.btOk), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Open the app settings so users may grant location permission from there.
				Intent appSettingsIntent = new Intent();
				appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
		        appSettingsIntent.setData(uri);
				startActivity(appSettingsIntent);
			}
		});
		builder.setNegativeButton(getString(R.string.btCancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				finish();
			}
		});
		builder.create().show();
	}

	// trigger system dialog to inform user
	private void requestLocationPermission() {
		// At most one system request per arming of canRequestPermission; a further call, or any
		// call below Android 6, finishes the activity instead.
		if (canRequestPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			requestPermissions(new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION },
				permissionRequestCode);
			canRequestPermission = false;
		}
		else
			finish();
	}

	// build the presets for blinking GPS clock
	private Animation createBlinkAnimation(){
		// Pulses between 30% and full opacity every 500 ms, reversing each time and never ending;
		// stopBlink clears it.
		AlphaAnimation blinkAnim = new AlphaAnimation(0.3f, 1.0f);
		blinkAnim.setDuration(500);
		blinkAnim.setInterpolator(new LinearInterpolator()); // always the same strength
		blinkAnim.setRepeatCount(Animation.INFINITE);
		blinkAnim.setRepeatMode(Animation.REVERSE);
		return blinkAnim;
	}

	// issue blinking
	private void startBlink(){
		// A 200 ms buzz marks the change from fresh to stale GPS time, if vibration is enabled.
		if (vibrateEnabled) vibrator.vibrate(200);
		gpsClock.startAnimation(createBlinkAnimation());
		blinking = true;
	}

	// stop blinking
	private void stopBlink(){
		// The same buzz marks fresh fixes returning.
		if (vibrateEnabled) vibrator.vibrate(200);
		gpsClock.clearAnimation();
		blinking = false;
	}
	
	// dynamically test and update the font size to fill the parentView horizontally
	private int fitTextSize(int startSize, TextView textView, String text, int parentViewWidth){
		// Get the usable width for text
		int usableWidth = parentViewWidth - textView.getPaddingLeft()
		- textView.getPaddingRight();
		// Applies sizes from startSize downward until the measured text fits the view's width
		// minus padding, then returns that size, which the view keeps. It steps by 5 sp while the
		// text is at least twice too wide, else by 1 sp; e.g. with 300 px usable, 700 px at 40
		// gives ratio 2 so 35, then 612 px gives 30, then 525 px gives ratio 1 and single steps
		// follow. usableWidth must be positive for the division.
		int initialSize = startSize;
		while (true)
		{
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, initialSize);
			// Get expected text width
			float expectedTextWidth = textView.getPaint().measureText(text);
			if (!(expectedTextWidth > usableWidth)) return initialSize;
			// Integer division, so text 1.9 times too wide still counts as 1 and steps by 1.
			int widthRatio = (int)expectedTextWidth / usableWidth;
			if (widthRatio > 1) initialSize -= 5;
			else --initialSize;
		}
	}

	// join the colors into a dash-separated string
	private String joinColors(ArrayList<String> colArray){
		// E.g. ["#AABBCC", "#112233"] becomes "#AABBCC-#112233", which splitColors reverses; the
		// list needs at least one entry because the trailing dash is cut with length - 1.
		String joined = "";
		for (String colText : colArray){joined += colText + "-";}
		return joined.substring(0, joined.length() - 1);
	}
		
	// append the list into final array
	private void addCountdown(int desiredColor, int textCol) {
		// Callers keep countdownCount below maxCountdowns; the add button is disabled at the limit
		// and restoreState only rebuilds a saved count.
		countdowns[countdownCount] = new CountdownItem(this, desiredColor, textCol);
		tab2Items.addView(countdowns[countdownCount].rowLayout);
		// index mirrors the slot; removeCountdown renumbers it after shifting.
		countdowns[countdownCount].index = countdownCount;
		countdownCount++;
		if (countdownCount >= maxCountdowns) addCdButton.setEnabled(false);
	}

	// update the GPS views
	private void updateGpsTime(long time){
		// Stored before display so tickRunnable's staleness test sees this fix on its next tick.
		gpsTimeMillis = time; 
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// Device clock minus fix time in seconds, e.g. device 12:00:01.250 and fix 12:00:00.000
		// give "1.25".
		double delta = (System.currentTimeMillis() - time) / 1000.0;
		// Parts are not zero-padded, e.g. "9:5:3".
		gpsTime.setText(calendar.get(Calendar.HOUR_OF_DAY) + ":" +
				calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND));
		gpsDelta.setText(decimalFormat.format(delta));
	}
	
	// could ask for general confirmation
	private void showConfirm(String confirmMessage, DialogInterface.OnClickListener listenerToPlug){
		// One listener receives both buttons and tells them apart by its which argument,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		new AlertDialog.Builder(this).setMessage(confirmMessage)
				.setPositiveButton(getString(R.string.btOk), listenerToPlug)
				.setNegativeButton(getString(R.string.btCancel), listenerToPlug)
				.create().show();
	}
	
	// upload error report data by background thread
	private void sendErrorReport(final String errMsg, final String tag, final boolean retry){
		// Fire-and-forget POST on a new thread; without a network nothing is sent and no retry is
		// armed.
		if (!DeviceUtils.isNetworkConnected(this)) return;
		(new Thread(){
			HttpURLConnection urlConn;
			String postData;
			
			public void run(){
				// A null errMsg sends the short form with retry as id3, as showAdBanner does for
				// ad counting; otherwise id3 is fixed at 20 and the encoded message, device model
				// and device name and API level follow.
				try{
					// Instantiate the post data
					if (errMsg == null)
						postData = "id1=iTimer&id2=" + tag + "&id3=" + retry;
					else
						postData = "id1=iTimer&id2=" + tag + "&id3=" + 20 +
							"&model=" + android.os.Build.MODEL + "&design=" + android.os.Build.DEVICE +
							"&errMsg=" + URLEncoder.encode(errMsg, "UTF-8") + "&apii=" + sdkVersion;
					
					// Open a HTTP connection to the URL
					urlConn = (HttpURLConnection)(new URL(baseUrl + "/mobileApps/index.php")).openConnection();	
					// Three-second limits keep a dead server from holding the thread long before
					// the retry path runs.
					urlConn.setConnectTimeout(3000);
					urlConn.setReadTimeout(3000);
					urlConn.setDoOutput(true);
					
					urlConn.setRequestProperty("connection", "close");
					// Use a post method.
					OutputStreamWriter wr = new OutputStreamWriter(
					urlConn.getOutputStream());
					// The body is form-encoded text; only errMsg is URL-encoded, the other values
					// go as they are.
					wr.write(postData);
					wr.flush();
					wr.close();
					
					// Get the response
					BufferedReader rd = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
					
					// Pick the expected data which is supposed to be the only line
					rd.readLine();
					
					// Close the response stream
				    rd.close();
				}catch(Exception e){
					// On any failure the retry runs on the main thread: the first failure switches
					// baseUrl to the default and resends once, and retryAllowed stays false for
					// this activity's life, so later failures send nothing more.
					try{
						handler.post(new Runnable(){
							public void run(){
								try{
									// retry once against the default server
									if (retryAllowed){
										resetBaseUrl();
										retryAllowed = false;
									    sendErrorReport(errMsg, tag, true);	
									}
								}
								catch (Exception innerE){}
							}
						});
					}
					catch(Exception innerE){}
				 }
				finally{
					// Runs on success and failure alike, releasing the connection.
					if (urlConn != null){
						urlConn.disconnect();
						urlConn = null;
					}
				}
			}
		}).start();
	}

	// confirm delete dialog - indexValue and type to differentiate between Stopwatch and Countdown (index, type)
	private void showDeleteConfirm(final byte index, final byte type){
		// type 0 means a countdown, any other value a stopwatch; only the OK button (id 0)
		// deletes, Cancel just closes.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		TextView warningText = new TextView(this);
		warningText.setTextSize(AppConstants.dialogTextSize);
		warningText.setTextColor(Color.DKGRAY);
		warningText.setText(getString(R.string.btDelTimer) + " ?");
		TextView itemText = new TextView(this);
		itemText.setTextSize(AppConstants.dialogTextSize - 3);
		itemText.setTextColor(Color.parseColor("#006400")); // dark green
		// Countdowns show itemTitle without the date suffix; stopwatches show their title text.
		itemText.setText((type == 0) ? countdowns[index].itemTitle :
			stopwatches[index].titleText.getText().toString());
		View.OnClickListener confirmDeleteListener = new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
				switch(v.getId()){
				case 0: if (type == 0) removeCountdown(index); else removeStopwatch(index);break;
				}
			}
		};
		Button[] confirmDeleteButtons = new Button[2];
		for (int i = 0; i < 2; i++){
			confirmDeleteButtons[i] = new Button(this);
			confirmDeleteButtons[i].setBackgroundResource(R.drawable.shap_btn_rect_b);
			confirmDeleteButtons[i].setTextSize(20);
			confirmDeleteButtons[i].setId(i);
			confirmDeleteButtons[i].setOnClickListener(confirmDeleteListener);
		}
		confirmDeleteButtons[0].setText(getString(R.string.btOk));
		confirmDeleteButtons[1].setText(getString(R.string.btCancel));	
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(0, 20, 0, 20);
		layout.addView(warningText, textParams);
		layout.addView(itemText, buttonParams);
		layout.addView(confirmDeleteButtons[0], buttonParams);
		layout.addView(confirmDeleteButtons[1], buttonParams);
		dialog.setView(layout, 0, 0, 0, 0); 
		dialog.show();
	}

	// apply gained time to present counters
	private void advanceTime(int time){
		// Catches up running counters by time seconds spent away, called from onResume. Counting
		// up, 0:59:50 plus 75 gives 125 s, so 61 min 5 s, so 1:1:5. Counting down, the whole value
		// becomes seconds, e.g. 0:2:0 minus 75 leaves 45, giving 0:0:45; below zero it clamps to
		// 0:0:0, and the next tickDown then runs the finish handling.
		if (stopwatchRunning){
			if (countingUp){
				swSeconds += time;
				if (swSeconds > 59){
					swMinutes += swSeconds / 60;
					swSeconds = swSeconds % 60;
					if (swMinutes > 59){
						swHours += swMinutes / 60;
						swMinutes = swMinutes % 60;
				}}
			}
			// down-count for stopwatch
			else{
				// Folding hours and minutes into seconds lets one subtraction handle borrows
				// across all units.
				swSeconds += (swMinutes * 60) + (swHours * 60 * 60);
				swHours = swMinutes = 0;
				swSeconds -= time;
				if (swSeconds < 0){
					swHours = swMinutes = swSeconds = 0;
				}
				else if (swSeconds > 59){
					swMinutes += swSeconds / 60;
					swSeconds = swSeconds % 60;
					if (swMinutes > 59){
						swHours += swMinutes / 60;
						swMinutes = swMinutes % 60;
				}}
		}}
		
		// Stopwatch items also carry hours into days, e.g. 25 h becomes 1 day 1 h.
		for (byte i = 0; i < stopwatchCount; i++){
			if (stopwatches[i].running){
				stopwatches[i].seconds += time;
				if (stopwatches[i].seconds > 59){
					stopwatches[i].minutes += stopwatches[i].seconds / 60;
					stopwatches[i].seconds = stopwatches[i].seconds % 60;
				}
				if (stopwatches[i].minutes > 59){
					stopwatches[i].hours += stopwatches[i].minutes / 60;
					stopwatches[i].minutes = stopwatches[i].minutes % 60;
				}
				if (stopwatches[i].hours > 23){
					stopwatches[i].days += stopwatches[i].hours / 24;
					stopwatches[i].hours = stopwatches[i].hours % 24;
		}}}
		
		// Countdowns ignore time and are recomputed from savedTime, so they are right however long
		// the app was away; e.g. 90061 s left gives 1 day 1 h 1 min 1 s, and a passed target shows
		// zero.
		for (byte i = 0; i < countdownCount; i++){
			if (countdowns[i].running){
				long remainSeconds = (countdowns[i].savedTime - System.currentTimeMillis()) / 1000;
				if (remainSeconds < 0) remainSeconds = 0;
				// Cleared first because the branches below set only the units they need.
				countdowns[i].days = countdowns[i].hours = countdowns[i].minutes = 0;
				if (remainSeconds > 59){
					countdowns[i].minutes = (int)(remainSeconds / 60);
					countdowns[i].seconds = (int)(remainSeconds % 60);
					if (countdowns[i].minutes > 59){
						countdowns[i].hours = countdowns[i].minutes / 60;
						countdowns[i].minutes = countdowns[i].minutes % 60;
						if (countdowns[i].hours > 23){
							countdowns[i].days = countdowns[i].hours / 24;
							countdowns[i].hours = countdowns[i].hours % 24;
				}}}
				else countdowns[i].seconds = (int)remainSeconds;
		}}
	}

	// show the setting dialog for titles and colors of Stopwatches, Countdowns and the main page
	private void showColorDialog(final int type, final int index){
		// Kinds by type: 1 and 2 edit a countdown or stopwatch title; 3 and 4 set a countdown's
		// background or text color; 5 and 6 the same for a stopwatch; 7 and 8 the main background
		// or text color, where index is ignored. Odd color types work on backgrounds with
		// colorList swatches, even ones on text with presetList swatches.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		TextView titleText = new TextView(this);
		titleText.setTextSize(AppConstants.dialogTextSize);
		titleText.setText(getString(R.string.btChangeTitle));		
		final EditText itemInput = new EditText(this);
		final SeekBar redBar = new SeekBar(this),
					  greenBar = new SeekBar(this),
					  blueBar = new SeekBar(this);
		redBar.setMax(255); greenBar.setMax(255); blueBar.setMax(255);
		final TextView previewText = new TextView(this);
		previewText.setText(getString(R.string.Preview));
		previewText.setGravity(Gravity.CENTER);
		previewText.setPadding(0, 5, 0, 0);
		previewText.setTextSize(25);
		
		// Preset colors -- initialization
		ArrayList<String> usedList = colorList;
		int swatchNum;
		// Title types 1 and 2 get no swatches.
		if (type == 3 || type == 5 || type == 7){
			swatchNum = colorList.size();
		}
		else if (type == 4 || type == 6 || type == 8){
			swatchNum = presetList.size();
			usedList = presetList;
		}
		else{
			swatchNum = 0;
		}
		LinearLayout swatchLayout = new LinearLayout(this);
		swatchLayout.setPadding(0, 0, 0, 5);
		swatchLayout.setOrientation(LinearLayout.HORIZONTAL);			
		// Ten swatches span 86% of the screen width, e.g. 1080 px gives 92 px squares.
		int swatchWidth = (int)((double)screenWidth * 0.86d) / 10;			
		// Ten slots suffice because both add methods cap their lists at 10 entries.
		final TextView[] swatchText = new TextView[10]; // swatch
		View.OnClickListener swatchSetColorListener = new View.OnClickListener() {
			public void onClick(View v){
				int id = v.getId();
				// A swatch's id is its list position; the "#RRGGBB" text is cut into two-digit hex
				// parts, e.g. "#9393ff" sets 147, 147, 255, which fires the bar listeners and
				// updates the preview.
				String color = ((type != 3 && type != 5 && type != 7) ? presetList : colorList).get(id);
				redBar.setProgress(Integer.valueOf(color.substring(1,3), 16));
				greenBar.setProgress(Integer.valueOf(color.substring(3,5), 16));
				blueBar.setProgress(Integer.valueOf(color.substring(5,7), 16));
			}
		};
		for (int i = 0; i < swatchNum; i++){
			swatchText[i] = new TextView(this);
			swatchText[i].setId(i);
			swatchText[i].setWidth(swatchWidth);
			swatchText[i].setHeight(swatchWidth);
			swatchText[i].setBackgroundColor(Color.parseColor(usedList.get(i)));
			swatchLayout.addView(swatchText[i]);
			swatchText[i].setOnClickListener(swatchSetColorListener);				
		}
		// Main colors are the defaults, used as they are for types 7 and 8.
		int bgColor = backgroundColor, fgColor = textColor;
		//get the name and color from current selection			
		if (type == 1){itemInput.setText(countdowns[index].itemTitle);}
		else if (type == 2){itemInput.setText(stopwatches[index].titleText.getText().toString()); }
		else if (type == 3 || type == 4){bgColor = countdowns[index].backgroundColor; fgColor = countdowns[index].textColor;}
		else if (type == 5 || type == 6){bgColor = stopwatches[index].backgroundColor; fgColor = stopwatches[index].textColor;}
		// Split into channels so the 0 to 255 bars start at the current color.
		final int red = Color.red(bgColor), green = Color.green(bgColor), blue = Color.blue(bgColor),
		completeRed = Color.red(fgColor), completeGreen = Color.green(fgColor), completeBlue = Color.blue(fgColor);
		if (type == 3 || type == 5 || type == 7){
			titleText.setText(getString(R.string.changeColor));
			redBar.setProgress(red); greenBar.setProgress(green); blueBar.setProgress(blue);}
		else if (type == 4 || type == 6 || type == 8){
			titleText.setText(getString(R.string.changeColorT));
			redBar.setProgress(completeRed); greenBar.setProgress(completeGreen); blueBar.setProgress(completeBlue);}
		previewText.setBackgroundColor(bgColor);
		previewText.setTextColor(fgColor);
		TextView redText = new TextView(this),
				 greenText = new TextView(this),
				 blueText = new TextView(this);
		redText.setText(getString(R.string.Red)); greenText.setText(getString(R.string.Green)); blueText.setText(getString(R.string.Blue));
		// do real coloring
		SeekBar.OnSeekBarChangeListener barChangeListener = new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Odd types preview as background, even ones as text color; the three bar
				// listeners are identical, so any bar updates the preview.
				int colorValue = Color.rgb(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress());
				if (type == 3 || type == 5 || type == 7) previewText.setBackgroundColor(colorValue);
				else previewText.setTextColor(colorValue);
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		};		
		redBar.setOnSeekBarChangeListener(barChangeListener); // set color to preview view
		greenBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int colorValue = Color.rgb(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress());
				if (type == 3 || type == 5 || type == 7) previewText.setBackgroundColor(colorValue);
				else previewText.setTextColor(colorValue);
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		blueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int colorValue = Color.rgb(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress());
				if (type == 3 || type == 5 || type == 7) previewText.setBackgroundColor(colorValue);
				else previewText.setTextColor(colorValue);
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		HorizontalScrollView swatchScroll = new HorizontalScrollView(this);
		swatchScroll.addView(swatchLayout);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(0, 20, 0, 20);
		layout.addView(titleText, textParams);
		// Title types show a text field; color types show the bars, preview and swatch row.
		if (type == 1 || type == 2)layout.addView(itemInput, buttonParams);
		else{
			layout.addView(redText, buttonParams);
			layout.addView(redBar, textParams);
			layout.addView(greenText, textParams);
			layout.addView(greenBar, textParams);
			layout.addView(blueText, textParams);
			layout.addView(blueBar, textParams);
			layout.addView(previewText);
			layout.addView(swatchScroll);
		}
		View.OnClickListener setColorListener = new View.OnClickListener() {
			public void onClick(View v){
				int colorValue;
				switch (type){
					case 1:
					case 2:
						String inputValue = itemInput.getText().toString();
						// Titles containing * or ^ are refused with a toast; the dialog still
						// closes and the old title stays.
						if (!inputValue.contains("*") && !inputValue.contains("^"))
						{
							// Countdown rows show the title followed by the stored date suffix.
							if (type == 1){countdowns[index].itemTitle = inputValue;countdowns[index].titleText.setText(inputValue + countdowns[index].itemDate);}
							else if (type == 2)stopwatches[index].titleText.setText(inputValue);
						}
						else showToast(getString(R.string.invalidChar) + "\n* ^");
						break;
					case 3:
					case 4:
						colorValue = Color.rgb(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress());
						if (type == 3)
						{ countdowns[index].rowLayout.setBackgroundColor(colorValue); countdowns[index].backgroundColor = colorValue;
							// Each applied color joins the swatch list for later dialogs and for
							// random colors of new items.
							addToColorList(colorValue);}
						else
						{ countdowns[index].timeText.setTextColor(colorValue);
						  countdowns[index].dayUnitText.setTextColor(colorValue);
						  countdowns[index].dayText.setTextColor(colorValue);
						  countdowns[index].titleText.setTextColor(colorValue);
						  countdowns[index].textColor = colorValue;
						  addToPresetList(colorValue);  }
						break;
					case 5:
					case 6:
						colorValue = Color.rgb(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress());
						if (type == 5){ stopwatches[index].rowLayout.setBackgroundColor(colorValue);
						  		   stopwatches[index].backgroundColor = colorValue;
						  			addToColorList(colorValue);}
						else
						{ stopwatches[index].timeText.setTextColor(colorValue);
						  stopwatches[index].dayUnitText.setTextColor(colorValue);
						  stopwatches[index].dayText.setTextColor(colorValue);
						  stopwatches[index].titleText.setTextColor(colorValue);
						  stopwatches[index].textColor = colorValue;
						  addToPresetList(colorValue);}
						break;
					case 7:
					case 8:
						colorValue = Color.rgb(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress());
						if (type == 7){backgroundColor = colorValue;
									   addToColorList(colorValue);}
						else{
							 textColor = colorValue;
							 addToPresetList(colorValue);}
						// Repaints the main views; in night mode applyTheme defers to
						// applyNightMode, so new main colors appear once night mode is off.
						applyTheme();
						break;
				}
				dialog.dismiss();
			}
		};		
		Button changeButton = new Button(this);
		changeButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		changeButton.setTextSize(20);
		changeButton.setText(getString(R.string.btOk));
		changeButton.setOnClickListener(setColorListener);
		layout.addView(changeButton, buttonParams);		
		ScrollView sv = new ScrollView(this);
		sv.addView(layout);
		dialog.setView(sv, 0, 0, 0, 0); 
		dialog.show();
	}

	private ArrayList<String> splitColors(String value){
		// split the dash-separated string
		String[] colorStrings = value.split("-");
		// E.g. "#AABBCC-#112233" gives a two-entry list; text without dashes gives one entry.
		return new ArrayList<String>(Arrays.asList(colorStrings));
	}

	// add the color given by user to the text color list
	private void addToPresetList(int value) {
		// Drops alpha and upper-cases, e.g. 0xFF12ab34 gives "#12AB34".
		String colorName = String.format("#%06X", 0xFFFFFF & value);
		// Duplicate check
		for (int i = 0; i < presetList.size(); i++) if (colorName.equals(presetList.get(i))) return;
		presetList.add(colorName);
		// Keeps at most 10 entries by dropping the oldest one.
		if (presetList.size() > 10) presetList.remove(0);
	}

	// add the color given by user to the list used by new items
	private void addToColorList(int value) {
		String colorName = String.format("#%06X", 0xFFFFFF & value);
		// Duplicate check
		for (int i = 0; i < colorList.size(); i++)
			if (colorName.equals(colorList.get(i))) return;
		colorList.add(colorName);
		// Same cap of 10; this list also feeds pickRandomColor.
		if (colorList.size() > 10) colorList.remove(0);
	}

	// Show custom Toast message
	private void showToast(String message){
		// Cancelling first makes the new message replace the one on screen rather than waiting
		// behind it.
		if (toast != null) toast.cancel(); // to update the latest one
		toast = Toast.makeText(this, message, Toast.LENGTH_LONG); 
		toast.show();
	}

	private void setLanguage(byte value) {
		// Index 0 uses the device language and 1 to 13 fixed locales; any other value leaves
		// locale null and changes nothing.
		Locale locale = null;
		// Get the system current locale
		String systemLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
		switch (value) {
			case 0: locale = new Locale(systemLanguage); break;
			case 1: locale = new Locale("en"); break;
			case 2: locale = new Locale("de"); break;
			case 3: locale = new Locale("es"); break;
			case 4: locale = new Locale("fr"); break;
			case 5: locale = new Locale("it"); break;
			case 6: locale = new Locale("ja"); break;
			case 7: locale = new Locale("ko"); break;
			case 8: locale = new Locale("pt"); break;
			case 9: locale = new Locale("ru"); break;
			case 10: locale = new Locale("ro"); break;
			case 11: locale = new Locale("tr"); break;
			case 12: locale = new Locale("zh"); break;
			// langCode comes from getLanguage, so both 12 and 13 yield "zh".
			case 13: locale = Locale.SIMPLIFIED_CHINESE; break;
		}
		if (locale != null) {
			langCode = locale.getLanguage();
			// Default the locale to desired
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			Context context = getApplicationContext();
			Resources resources = context.getResources();
			// Updates the application resources' configuration so later getString calls use this
			// locale.
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
	}
	
	// save and insert record into the local database - index
	private void saveStopwatchRecord(int index) {
		// Text shown when the total is zero and nothing is stored.
		String savedText = "^_^??";
		// Total in seconds including days, e.g. 1 day 0:1:5 gives 86465.
		int totalTime = stopwatches[index].seconds +
				(stopwatches[index].minutes * 60) +
				(stopwatches[index].hours * 60 * 60) +
				(stopwatches[index].days * 24 * 60 * 60);
		// Only non-zero totals are stored; the row holds the current epoch seconds, the item's
		// startTime key and the total.
		if (totalTime >= 1){
			// Record: "time duration key"
			String records = String.format("insert into %s values(%s, %s, %s)",
					"FEDDK2123", System.currentTimeMillis() / 1000,
					stopwatches[index].startTime, totalTime);
			
			// Move to DB
			
			Cursor c = null;
			TimerDbHelper mySQLiteHelper = null;
			
			try{
				// Inserts the row, then counts this stopwatch's rows so the toast can show how
				// many records it now has.
				mySQLiteHelper = new TimerDbHelper(this, "SP3085T.db3", 1);
				mySQLiteHelper.getReadableDatabase().execSQL(records);
				String selectSql = "select count(1) from FEDDK2123 where lnDBKey=" +
				 stopwatches[index].startTime;
				c = mySQLiteHelper.getReadableDatabase().rawQuery(selectSql, null);
				// pendingId becomes that count, or 0 when the cursor is empty or the insert fails.
				stopwatches[index].pendingId = c != null && c.moveToNext() ? c.getInt(0) : 0;
			}
			catch(Exception innerE){sendErrorReport("--Err Insert--\n" +
							innerE.toString(), "13", true);stopwatches[index].pendingId = 0;}
			finally{if (c != null) c.close(); if (mySQLiteHelper != null) mySQLiteHelper.close();}
			
			// The resource format receives the count, e.g. 3 after the third save.
			savedText = String.format(getString(R.string.AddedMemeory), stopwatches[index].pendingId);
		}
		showToast(savedText);
	}

	// show the html dialog
	private void showWebDialog(String url) {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		Button button = new Button(this);
		button.setBackgroundResource(R.drawable.shap_btn_rect_b);
		button.setTextSize(20);
		button.setText(getString(R.string.btOk));
		button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){dialog.dismiss();}
		});
		WebView webView = new WebView(this);
		// Color 0 is fully transparent, so the white dialog shows through.
		webView.setBackgroundColor(0);
		// The language code completes the query, e.g. "lang=" followed by "fr".
		webView.loadUrl(url + langCode);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(0, 6 * dip, 0, 10 * dip);
		layout.addView(webView, textParams);
		layout.addView(button, buttonParams);
		ScrollView sv = new ScrollView(this);
		sv.addView(layout);
		dialog.setView(sv, 0, 0, 0, 0); 
		dialog.show();
	}

	// remove the item from array, shift the rest
	private void removeStopwatch(byte index) {
		// Removes the row and passes its startTime key to DeviceUtils.deleteRecord, then shifts
		// later items down one slot and renumbers them; e.g. removing slot 0 of 3 moves items 1
		// and 2 to slots 0 and 1 and nulls slot 2.
		byte i = index;
		tab3Items.removeView(stopwatches[i].rowLayout);
		
		DeviceUtils.deleteRecord(this, stopwatches[i].startTime);
		
		while (i < (stopwatchCount - 1)){
			stopwatches[i] = stopwatches[i + 1];
			stopwatches[i].index = i; // sync the index
			i++;
		}
		stopwatchCount--;
		stopwatches[stopwatchCount] = null;
		// A removal always leaves room, so the add button is enabled again.
		if (stopwatchCount < maxStopwatches) addPmButton.setEnabled(true);
	}

	void showAdBanner(final int typeIndex) {
		// Chooses between house ad rows and banner or web ads. typeValue 9 is the fallback that
		// still loads banners; types 5 and 9 never show house ads. A house ad needs adTotal above
		// adVersion and is added to both list holders.
		String deviceCountry = DeviceUtils.getCountryCode(this); // get my country code
		int imgRes = (typeIndex == 2) ? R.drawable.smile_message : R.drawable.img_google;
		// After more than 5 house-ad showings the current ad counts as seen and the counter
		// restarts; tag 15 reports it.
		if (adShowCount > 5){
			adVersion = adTotal; // ignore the latest one
			adShowCount = 0;
			sendErrorReport(null, "15", false);
		}
		int typeValue = typeIndex;
		// Type 3 is tied to one country; on other devices it falls back to 9.
		if (typeValue == 3 && !deviceCountry.equals(countryCode)) typeValue = 9;
		// A URL that is neither http nor a search is treated as a package name; if DeviceUtils
		// reports it installed, its ad counts as seen.
		if (!adUrl.startsWith("http") && !adUrl.contains("search")){ // check app availability
			boolean appInstalled = DeviceUtils.isPackageInstalled(this, adUrl);
			if (appInstalled){
				adVersion = adTotal; // no need to show apps that are already installed
				adShowCount = 0;
				typeValue = 9;
			}
		}
		// -2 and below skip the check; otherwise a disallowed slot falls back to 9.
		if (adPosition > -2 && !isAdAllowed(adPosition)) typeValue = 9;
		if (typeValue != 5 && typeValue != 9 && adTotal > adVersion){ // not for App Wall or disabled
			View.OnClickListener linkClickListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// A click marks the ad as seen, so it is not built again, and reports tag 15
					// with retry true.
					adVersion = adTotal;
					sendErrorReport(null, "15", true);
					// "n" means no link: the click only counts.
					if (adUrl.equals("n")) return;
					String inMarket = "";
					// Package names get the store prefix; full URLs open as they are.
					if (!adUrl.startsWith("http") && !adUrl.contains("search")) inMarket = marketUrl;
					try{Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(inMarket + adUrl));
						startActivity(intent);
					}
					catch (Exception e) {}
				}
			};
			float scaleFactor = getApplicationContext().getResources().getDisplayMetrics().density;
			// Full width, 50 dp high, weight 17.
			LinearLayout.LayoutParams hParams = new LinearLayout.LayoutParams(screenWidth, (int)(50 * scaleFactor), 17);
			LinearLayout[] mainLayouts = new LinearLayout[2];
			ImageView[] imgAgent = new ImageView[2];
			TextView[] textAgent = new TextView[2];
			// One row per list holder, both sharing the click listener.
			for (int i = 0; i < 2; i++){
				mainLayouts[i] = new LinearLayout(this);
				mainLayouts[i].setLayoutParams(hParams);
				mainLayouts[i].setBackgroundColor(Color.CYAN);
				imgAgent[i] = new ImageView(this);
				imgAgent[i].setImageResource(imgRes);
				imgAgent[i].setScaleType(ImageView.ScaleType.FIT_START);
				textAgent[i] = new TextView(this);
				textAgent[i].setTextSize(18);
				textAgent[i].setText(adTitle);
				textAgent[i].setPadding(0, (int)(10 * scaleFactor), 0, 0);
				textAgent[i].setTextColor(Color.BLACK);
				mainLayouts[i].addView(imgAgent[i]);
				mainLayouts[i].addView(textAgent[i]);
				mainLayouts[i].setOnClickListener(linkClickListener);
			}
			
			// Action to display
			tab2Layout.addView(mainLayouts[0]);
			tab3Layout.addView(mainLayouts[1]);
			adShowCount++;
		}
		else if (sdkVersion < 10) return;
		else{
			// Below API 10 the method returned above without the fade; here types 1 to 3 and 9
			// load banner AdViews and types 4 and 5 the web view.
			switch (typeValue){
			case 1:
			case 2:
			case 3: loadAds(); break;
			case 4:
			case 5: showAdWebView(typeValue); break;
			case 9: loadAds(); break;
			}
		}
		
		// Both holders get a new fade on each call, ending at 50% opacity.
		tab2Layout.setAnimation(createFadeAnimation());
		tab3Layout.setAnimation(createFadeAnimation());
	}

	// remove the countdown
	private void removeCountdown(byte index) {
		// Same shift and renumbering as removeStopwatch, without any record deletion.
		byte i = index;
		tab2Items.removeView(countdowns[i].rowLayout);
		while (i < (countdownCount - 1)){
			countdowns[i] = countdowns[i + 1];
			countdowns[i].index = i; // keep the index in sync
			i++;
		}
		countdownCount--;
		countdowns[countdownCount] = null;
		if (countdownCount < maxCountdowns) addCdButton.setEnabled(true);
	}

	// check if the ad may be shown
	private boolean isAdAllowed(int adIndex) {
		// dismissedAds ends with three control characters whose middle one is the standard flag.
		// For "2^5^x1y" the character at length - 2 is "1", so standard is true and adIndex -1
		// returns it; other indexes cut the last three characters, leaving "2^5^", where 5 finds
		// "5^" and passes while 3 does not. Each such call shortens the stored text again.
		if (dismissedAds.equals("")) return true; // initial entry
		boolean standardReturn = dismissedAds.substring(dismissedAds.length() - 2, dismissedAds.length() - 1).equals("1");
		if (adIndex == -1) return standardReturn;
		dismissedAds = dismissedAds.substring(0, dismissedAds.length() - 3);
		// A substring match, so index 5 also matches an entry "15^".
		if (dismissedAds.contains(adIndex + "^")) return true;
		return false;
	}

	// initialize the colorList with scratch
	private void initColorList(){
		// Ten entries, some repeated, so the swatch row starts full.
		colorList = new ArrayList<String>();
		colorList.add("#BCE27F");
		colorList.add("#F6FF97");
		colorList.add("#9AD6B0");
		colorList.add("#F6FF97");
		colorList.add("#9393ff");
		colorList.add("#ee4997");
		colorList.add("#f0650e");
		colorList.add("#52A784");
		colorList.add("#9AD6B0");
		colorList.add("#6E93FF");
	}
	
	// A dialog to ask for new date/time e.g. for resetting the countdown
	private void showTimeTypeMenu(final byte index){
		// Item 0 runs a date picker then a time picker; item 1 opens the duration dialog for this
		// countdown.
		final CharSequence[] timeTypes = {getString(R.string.btDateTime), getString(R.string.btDuration)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int item){
				if (item != 0) showSetTimeDialog(index);
				else {
					calendar = Calendar.getInstance();
					new DatePickerDialog(MyTimer.this, new DatePickerDialog.OnDateSetListener() {
					    public void onDateSet(DatePicker view, int year, int month, int day) {
							// The month is stored 0-based as Calendar uses it; the date suffix
							// adds 1 for display.
							countdowns[index].savedYear = (short)year;
							countdowns[index].savedMonth = (byte)(month);
							countdowns[index].savedDay = (byte)(day);
							new TimePickerDialog(MyTimer.this, new TimePickerDialog.OnTimeSetListener(){
								public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute){
									countdowns[index].savedHour = (byte)hourOfDay;
									countdowns[index].savedMinute = (byte)minute;
									// Seconds are 0 for a chosen clock time.
									countdowns[index].savedSecond = 0;
									calendar = Calendar.getInstance();
									calendar.set(countdowns[index].savedYear, countdowns[index].savedMonth, countdowns[index].savedDay, 
											countdowns[index].savedHour, countdowns[index].savedMinute, countdowns[index].savedSecond);
									// Only future targets are accepted; a minute already past
									// gives zero or less and the dateInvalid toast.
									long remainSeconds = (calendar.getTimeInMillis() - System.currentTimeMillis()) / 1000;
									if (remainSeconds > 0){
										// convert remain date time
										countdowns[index].days = countdowns[index].hours = countdowns[index].minutes = 0;
										if (remainSeconds > 59){
											countdowns[index].minutes = (int)(remainSeconds / 60);
											countdowns[index].seconds = (int)(remainSeconds % 60);
											if (countdowns[index].minutes > 59){
												countdowns[index].hours = countdowns[index].minutes / 60;
												countdowns[index].minutes = countdowns[index].minutes % 60;
												if (countdowns[index].hours > 23){
													countdowns[index].days = countdowns[index].hours / 24;
													countdowns[index].hours = countdowns[index].hours % 24;
										}}}
										else countdowns[index].seconds = (int)remainSeconds;
										// savedTime is the absolute target that advanceTime and
										// scheduleAlarms rely on; the split units only seed the
										// display.
										countdowns[index].savedTime = calendar.getTimeInMillis();
										countdowns[index].running = true;
										// E.g. year Y, month index 0, day 5, 9:07 gives " (Y-1-5,
										// 9:7)", without zero padding.
										countdowns[index].itemDate = " (" + countdowns[index].savedYear + "-" +
												(countdowns[index].savedMonth + 1) + "-" + countdowns[index].savedDay + ", " +
												countdowns[index].savedHour + ":" + countdowns[index].savedMinute + ")";
										countdowns[index].titleText.setText(countdowns[index].itemTitle + countdowns[index].itemDate);
									}
									else showToast(getString(R.string.dateInvalid));
								}
							}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
					}
					}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
				}
			} 
		};
		builder.setItems(timeTypes, listener);
		builder.create().show();
	}

	// show ad web
	@SuppressLint("SetJavaScriptEnabled")
	private void showAdWebView(int displayType) {
		// One web view is made and then reused, with JavaScript enabled for the ad page.
		if (adWebView == null){
			adWebView = new WebView(this);
			adWebView.getSettings().setJavaScriptEnabled(true);
			adWebView.setBackgroundColor(0);
		}
		// Only the list tab on screen gets the web view: index 2 the stopwatch holder, 1 the
		// countdown holder; on other tabs it loads but is not attached.
		int curTabindex = tabHost.getCurrentTab();
		// Both holders are emptied first, removing banners, house rows and the web view from its
		// old parent.
		tab2Layout.removeAllViews();
		tab3Layout.removeAllViews();
		if (curTabindex == 2) tab3Layout.addView(adWebView);
		else if (curTabindex == 1) tab2Layout.addView(adWebView);
		adWebView.clearCache(false);
		// Type 5 loads an inline page whose only content is an external script; other types load
		// the ad page in the current language.
		if (displayType == 5) adWebView.loadData("<html><body style='margin:0;padding:0;'><script type='text/javascript' src='http://ad.leadboltads.net/show_app_ad.js?section_id=YOUR_SECTION_ID'></script></body></html>", "text/html",  "utf-8");
		else adWebView.loadUrl("http://mobile.apps.example/advDis.php?lang=" + langCode);
		// adLoaded is set once loading starts, not when it completes.
		adLoaded = true;
	}
	
	// convert the language index to code
	private String languageCodeFor(byte langIndex){
		// Indexes outside 1 to 13 give "en"; attachBaseContext handles 12 and 13 itself, so from
		// there only 1 to 11 arrive here.
		switch (langIndex){
		case 1: return "en"; 
		case 2: return "de"; 
		case 3: return "es"; 
		case 4: return "fr"; 
		case 5: return "it"; 
		case 6: return "ja"; 
		case 7: return "ko"; 
		case 8: return "pt"; 
		case 9: return "ru"; 
		case 10: return  "ro"; 
		case 11: return "tr"; 
		case 12: return "zh"; 
		case 13: return "c"; 
		}
		return "en";		
	}

	// returns a string for the given number of seconds
	private String formatStopwatch(int totalSeconds) {
		// E.g. 3725 s gives 1 h 2 min 5 s, formatted by the stopWatchSTSC resource.
		int hours = 0, minutes = 0, seconds = totalSeconds;
		if (seconds > 59){
			minutes = seconds / 60; seconds = seconds % 60;
			if (minutes > 59){
				hours = minutes / 60; minutes = minutes % 60;
			}
		}
		return String.format(getString(R.string.stopWatchSTSC), hours,
				minutes, seconds);
	}

	// initialize the preset list with scratch
	private void initPresetList(){
		presetList = new ArrayList<String>();
		presetList.add("#FFCC00");
		presetList.add("#A9A9A9");
		presetList.add("#FFFFFF");
	}

	// get random color different from given color
	private int pickRandomColor(int currentColor) {
		// 123 means no previous item. With a previous color, a matching draw is redrawn once and
		// the second draw is returned even if it matches too.
		if (currentColor != 123){
			int randomColor = Color.parseColor(colorList.get(random.nextInt(colorList.size())));
			return (currentColor != randomColor) ? randomColor :
				Color.parseColor(colorList.get(random.nextInt(colorList.size())));
		}
		return Color.parseColor(colorList.get(random.nextInt(colorList.size())));
	}

	// follow the old setting
	private void loadPrefs() {
		// Reads values that need no views; restoreState reads the rest once views exist.
		ratingValue = (byte)prefs.getInt("btyRatingBar", 5);
		firstLaunch = prefs.getBoolean("blnFirstL", true);
		firstLaunch2 = prefs.getBoolean("blnFirstL2", true);
		gridType = prefs.getInt("intGridType", 0);
		fontSize = (byte)prefs.getInt("btyFS", 20);
		startTextSize = prefs.getInt("intMainSTSPSize", 0);
		resetTextSize = prefs.getInt("intMainResetSize", 0);
		markTextSize = prefs.getInt("intMainSTSCSize", 0);
		// counterSizeH and V are still 0 here, so 0 is their default.
		counterSizeH = prefs.getInt("intMainCounterSizeH", counterSizeH);
		counterSizeV = prefs.getInt("intMainCounterSizeV", counterSizeV);
		adShowCount = (byte)prefs.getInt("greenC", 0);
		adVersion = prefs.getInt("adVer", 0);
		exitCount = prefs.getInt("usCN", 0);
		// Counts launches up to 29; onKeyDown offers the rating dialog when this is 3 or a
		// multiple of 5, so at 3, 5, 10 up to 25, and not once it rests at 29.
		if (exitCount < 29) exitCount += 1;
		baseUrl = prefs.getString("FEHOIEhhfdfe", "http://apps.example");
	}
	
	private void applyTextSizes() {
		// Colors first, then sizes; a counter size applies only when fitted for the current
		// orientation.
		applyTheme();
		// Start, reset and mark sizes are fitted together, so startTextSize alone tells whether
		// all three exist.
		if (startTextSize > 0){
			startStopButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, startTextSize);
			resetButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, resetTextSize);
			markStButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, markTextSize);
			markScButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, markTextSize);			
		}
		if (counterSizeV > 0 && (orientation == Configuration.ORIENTATION_PORTRAIT ||
				orientation == Configuration.ORIENTATION_SQUARE))
			stopWatchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, counterSizeV);
		if (counterSizeH > 0 && orientation == Configuration.ORIENTATION_LANDSCAPE)
			stopWatchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, counterSizeH);
		// The direction radios are 10 sp larger than the other labels.
		upRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize + 10);
		downRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize + 10);
		markText.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize);
		spallButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize);
		addPmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize);
		stallButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize);
		addCdButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize);
	}

	// apply the night mode to UI elements
	private void applyNightMode() {
		// If enabled
		if (nightMode){
			// Fixed cyan on black; the user's colors stay stored for when night mode is turned
			// off.
			int textColor = Color.parseColor("#00FFFF"), backColor = Color.parseColor("#000000");
			tabHost.setBackgroundColor(backColor);
			upRadio.setTextColor(textColor);
			downRadio.setTextColor(textColor);		
			startStopButton.setTextColor(textColor);
			markStButton.setTextColor(textColor);
			markScButton.setTextColor(textColor);
			resetButton.setTextColor(textColor);
			setTimeButton.setTextColor(textColor);
			markText.setTextColor(textColor);
			stopWatchText.setTextColor(textColor);
			gpsTimeT.setTextColor(textColor);
			gpsTime.setTextColor(textColor);
			gpsDeltaT.setTextColor(textColor);
			gpsDelta.setTextColor(textColor);
			gpsDeltaU.setTextColor(textColor);
			tab1Row1.setBackgroundColor(backColor);
			tab1Row2.setBackgroundColor(backColor);
			tab1Scroll.setBackgroundColor(backColor);
			tab3Scroll.setBackgroundColor(backColor);
			tab2Scroll.setBackgroundColor(backColor);
			tab4Layout.setBackgroundColor(backColor);
		}
		// If disabled, back to normal
		else applyTheme();
	}
	
	// apply "visual themes" to UI elements
	private void applyTheme(){
		// Night mode takes over; applyNightMode calls back here only when nightMode is false, so
		// the two cannot loop.
		if (nightMode){applyNightMode(); return;}
		// Subtracting 0x0F00 lowers the green byte by 15 for a slightly darker shade, e.g.
		// 0xFFBCE27F gives 0xFFBCD37F; with green under 0x0F the borrow reaches red.
		tabHost.setBackgroundColor(backgroundColor - 0x00000F00);
		upRadio.setTextColor(textColor);
		downRadio.setTextColor(textColor);	
		startStopButton.setTextColor(textColor);
		markStButton.setTextColor(textColor);
		markScButton.setTextColor(textColor);
		resetButton.setTextColor(textColor);
		setTimeButton.setTextColor(textColor);
		markText.setTextColor(textColor);
		stopWatchText.setTextColor(textColor);
		gpsTimeT.setTextColor(textColor);
		gpsTime.setTextColor(textColor);
		gpsDeltaT.setTextColor(textColor);
		gpsDelta.setTextColor(textColor);
		gpsDeltaU.setTextColor(textColor);
		// Pure black is kept as it is, since subtracting would turn 0xFF000000 into 0xFEFFF100.
		if (backgroundColor == Color.parseColor("#000000")) tab1Row1.setBackgroundColor(backgroundColor);
		else tab1Row1.setBackgroundColor(backgroundColor - 0x00000F00);
		tab1Row2.setBackgroundColor(backgroundColor);
		tab1Scroll.setBackgroundColor(backgroundColor);
		tab3Scroll.setBackgroundColor(backgroundColor);
		tab2Scroll.setBackgroundColor(backgroundColor);
		tab4Layout.setBackgroundColor(backgroundColor);
	}

	// increment the stopwatch running
	private void tickUp(){
		// Hours grow without limit; minutes and seconds wrap at 60.
		swSeconds++;
		if (swSeconds >= 60){
			swSeconds = 0; swMinutes++;
			if (swMinutes >= 60){
				swMinutes = 0; swHours++;
		}}
	}
	
	// decrement the stopwatch running
	private void tickDown(){
		// Borrows down through the units, e.g. 1:0:0 becomes 0:59:59; going below 0:0:0 means the
		// count-down has finished.
		swSeconds--;
		if (swSeconds < 0){
			swSeconds = 59; swMinutes--;
			if (swMinutes < 0){
				swMinutes = 59; swHours--;
				if (swHours < 0){
					// Stops, fades the counter in and restores the start value so the same
					// count-down can be run again, then gives each enabled alert: a spoken English
					// message, a tone and a 2 s vibration.
					stopStopwatch(); swHours = swMinutes = swSeconds = 0;
					stopWatchText.startAnimation(fadeIn);
					swHours = startHours; swSeconds = startSeconds; swMinutes = startMinutes; // restore the start value
					if (voiceEnabled) tts.speak("Count down has finished", TextToSpeech.QUEUE_FLUSH, null);
					if (toneEnabled) toneGenerator.startTone(ToneGenerator.TONE_CDMA_ABBR_REORDER);
					if (vibrateEnabled) vibrator.vibrate(2000);
					}
				}
			}
			
		}
	
	// turn back to default
	private void resetItemColors(){
		// Sets every item's text color back to dark gray; onCreate runs it right after
		// migrateHistory.
		for (int i = 0; i < stopwatchCount; i++){
			stopwatches[i].titleText.setTextColor(Color.DKGRAY);
			stopwatches[i].timeText.setTextColor(Color.DKGRAY);
			stopwatches[i].dayText.setTextColor(Color.DKGRAY);
			stopwatches[i].dayUnitText.setTextColor(Color.DKGRAY);
			stopwatches[i].textColor = Color.DKGRAY;
		}
		for (int i = 0; i < countdownCount; i++){
			countdowns[i].titleText.setTextColor(Color.DKGRAY);
			countdowns[i].timeText.setTextColor(Color.DKGRAY);
			countdowns[i].dayText.setTextColor(Color.DKGRAY);
			countdowns[i].dayUnitText.setTextColor(Color.DKGRAY);
			countdowns[i].textColor = Color.DKGRAY;
		}
	}
	
	// move the history kept in the preferences into the database
	private void migrateHistory()
	{
		// Moves legacy history from "hisData"+i (seconds) and "hisDataDate"+i (ms) into the
		// database as rows of date, key and seconds, pairing entries by position. Every stopwatch
		// gets a fresh startTime key, one second apart, so keys differ between items even when an
		// item has no history.
		ArrayList<Integer> timers = new ArrayList<Integer>(); //corresponding records' timers and dates
		ArrayList<Long> timerDates = new ArrayList<Long>();
		String unprocessedTps; // the raw data: count1:count2:count3...:countN
		int timer;
		long timerDate;
		long currentTimestamp = System.currentTimeMillis() / 1000;
		
		TimerDbHelper mySQLiteHelper = null;
		
		try{
			mySQLiteHelper = new TimerDbHelper(this, "SP3085T.db3", 1);
			SQLiteDatabase db = mySQLiteHelper.getReadableDatabase();
	
			for (byte i= 0; i < stopwatchCount; i++){ //read every record of the corresponding stopwatches
				currentTimestamp += 1; // guarantee unique
				stopwatches[i].startTime = currentTimestamp;
				
				timers.clear();
				timerDates.clear();
				unprocessedTps = prefs.getString("hisData" + i, "A");
				// "A" and "B" are the defaults meaning nothing was stored.
				if (unprocessedTps.equals("A")) continue; //no records
				
				for (String memo : unprocessedTps.split(":")) timers.add(Integer.parseInt(memo)); //get seconds count
				unprocessedTps = prefs.getString("hisDataDate" + i, "B"); //get the dates
				if (unprocessedTps.equals("B")) continue; //no dates
				
				for (String memo : unprocessedTps.split(":")) timerDates.add(Long.parseLong(memo)); //get dates
				// Pairs by the date count; a timer list shorter than the date list throws, and the
				// catch reports it with tag 13.
				for (int j = 0; j < timerDates.size(); j++){
					timer = timers.get(j);
					timerDate = timerDates.get(j);
					// Dates are divided by 1000 so rows hold seconds, like those of
					// saveStopwatchRecord.
					String records = String.format("insert into %s values(%s, %s, %s)",
							"FEDDK2123", timerDate / 1000,
							currentTimestamp, timer);
					db.execSQL(records);
				}
			}
		}
		catch(Exception e){sendErrorReport("--E2 DB update--\n" + e.toString(),
				"13", true);}
		finally{if (mySQLiteHelper != null) mySQLiteHelper.close();}
	}
	
	// get the previous state
	private void restoreState() {
		// Runs while firstLoad is set: colors, main counter and its controls, then items in slot
		// order from the counts saved as "pm_size" and "cd_size".
		if (firstLoad){ 
			
			// color
			String colValueString;
			colValueString = prefs.getString("colorList1", "");
		    // More than 7 characters means more than one "#RRGGBB" entry; a saved list of a single
		    // color (7 characters) falls back to the defaults.
		    if (colValueString.length() > 7) colorList = splitColors(colValueString); else initColorList();
		    colValueString = prefs.getString("colorList2", "");
		    if (colValueString.length() > 7) presetList = splitColors(colValueString); else initPresetList();
			// Defaults used when nothing was saved.
			backgroundColor = prefs.getInt("bsc", -4991007);
			textColor = prefs.getInt("baseTextColor", 0xff333333);
		
			lastActiveTime = prefs.getLong("lastTimer", 0);
			byte stopwatchSize = (byte)prefs.getInt("pm_size", 0);
			byte countdownSize = (byte)prefs.getInt("cd_size", 0);
			stopwatchRunning = prefs.getBoolean("boolswEnable", false); // boolean for stopwatch event: Start/ Stop
			countingUp = prefs.getBoolean("boolcountingUp", true);
			voiceEnabled = prefs.getBoolean("boolVoice", true);
			toneEnabled = prefs.getBoolean("boolSTone", true);
			vibrateEnabled = prefs.getBoolean("boolVibrate", true);
			nightMode = prefs.getBoolean("boolNightModeOn", false);
			launchReminder = prefs.getBoolean("blnLaunchR", true);
			markLog = prefs.getString("tvStopWatchMark", "");
			// Saved as total seconds, e.g. 3725 becomes 1:2:5 below.
			swSeconds = prefs.getInt("sw_remain_sec", 0);
			startSeconds = prefs.getInt("sw_R_S",0);
			if (swSeconds > 59){
				swMinutes += swSeconds / 60;
				swSeconds = swSeconds % 60;
				if (swMinutes > 59){
					swHours += swMinutes / 60;
					swMinutes = swMinutes % 60;
			}}
			if (startSeconds > 59){
				startMinutes += startSeconds / 60;
				startSeconds = startSeconds % 60;
				if (startMinutes > 59){
					startHours += startMinutes / 60;
					startMinutes = startMinutes % 60;
			}}
		    // Run settings
			if (stopwatchRunning){
				// A running counter locks direction, reset and set time, matching startStopwatch.
				upDownGroup.getChildAt(0).setEnabled(false);
				upDownGroup.getChildAt(1).setEnabled(false);
				resetButton.setEnabled(false);
				setTimeButton.setEnabled(false);
				startStopButton.setText(getString(R.string.btStop));
				markStButton.setEnabled(true);
				markScButton.setEnabled(true);			
			}
			else{
				markStButton.setEnabled(false);
				markScButton.setEnabled(false);
			}
			// onCreate checks up first, so only down needs setting.
			if (!countingUp)upDownGroup.check(R.id.rgbtnDown); 
			markText.setText(markLog);
			stopWatchText.setText(swHours + ":" + swMinutes + ":" + swSeconds); // display
			
			// Stopwatches
			for (byte i = 0; i < stopwatchSize; i++){
				// Colors and the record key go to the constructor first; titles and values follow,
				// falling back to now in seconds when no key was saved.
				addStopwatch(prefs.getInt("pmcolor" + i, 0), prefs.getInt("pmcolorT" + i, 0),
						prefs.getLong("FEDDK21" + i, System.currentTimeMillis() / 1000)); // colors first
				stopwatches[i].titleText.setText(prefs.getString("pm_tvItem" + i, "---")); // titles second
				stopwatches[i].days = prefs.getInt("pmDay" + i, 0);
				stopwatches[i].hours = prefs.getInt("pmHour" + i, 0);
				stopwatches[i].minutes = prefs.getInt("pmMinus" + i, 0);
				stopwatches[i].seconds = prefs.getInt("pmSecond" + i, 0);
				stopwatches[i].running = prefs.getBoolean("boolPMEnable" + i, false);
				if (stopwatches[i].running){
					stopwatches[i].startStopButton.setText(getString(R.string.btStop));
					stopwatches[i].resetButton.setEnabled(false);
				}
				// refresh is needed because the values were set after construction.
				stopwatches[i].refresh(); // refresh the text display
			}
			// Fresh calendar for converting single timestamps below.
			calendar = Calendar.getInstance();
			// Countdowns
			for (byte i = 0; i < countdownSize; i++){
				addCountdown(prefs.getInt("cdcolor" + i, 0), prefs.getInt("cdcolorT" + i, 0));
				countdowns[i].itemTitle = prefs.getString("cd_strTitle" + i, "---");
				countdowns[i].itemDate = prefs.getString("cd_strTDate" + i, " (---)");
				countdowns[i].titleText.setText(countdowns[i].itemTitle + countdowns[i].itemDate);
				countdowns[i].running = prefs.getBoolean("boolCDEnable" + i, false);
				countdowns[i].notified = prefs.getBoolean("arlAlertdItm" + i, false);
				if (countdowns[i].running){
					String strDateTime = prefs.getString("cd_token" + i,"");
					// An empty token for a running countdown marks it stopped.
					if (!strDateTime.equals("")){ // nonempty
					StringTokenizer st = new StringTokenizer(strDateTime, ":"); // cursor for number tokens
					// More than five tokens means the long form d:h:m:s:Y:M:D:h:m:s:ms with eleven
					// numbers; otherwise the token is one epoch-seconds number, the form savePrefs
					// writes.
					if (st.countTokens() > 5){
						countdowns[i].days = Integer.parseInt(st.nextToken());
						countdowns[i].hours = Integer.parseInt(st.nextToken());
						countdowns[i].minutes = Integer.parseInt(st.nextToken());
						countdowns[i].seconds = Integer.parseInt(st.nextToken());
						countdowns[i].savedYear = (short)Integer.parseInt(st.nextToken());
						countdowns[i].savedMonth = (byte)Integer.parseInt(st.nextToken());
						countdowns[i].savedDay = (byte)Integer.parseInt(st.nextToken());
						countdowns[i].savedHour = (byte)Integer.parseInt(st.nextToken());
						countdowns[i].savedMinute = (byte)Integer.parseInt(st.nextToken());
						countdowns[i].savedSecond = (byte)Integer.parseInt(st.nextToken());
						countdowns[i].savedTime = Long.parseLong(st.nextToken());}
					else{ // single timestamp in seconds
						// Seconds become ms, and the date fields are then derived from it so they
						// match the target.
						countdowns[i].savedTime = Long.parseLong(strDateTime) * 1000; // read as ms
						calendar.setTimeInMillis(countdowns[i].savedTime);
						countdowns[i].running = true;
						countdowns[i].savedYear = (short)calendar.get(Calendar.YEAR);
						countdowns[i].savedMonth = (byte)calendar.get(Calendar.MONTH);
						countdowns[i].savedDay = (byte)calendar.get(Calendar.DAY_OF_MONTH);
						countdowns[i].savedHour = (byte)calendar.get(Calendar.HOUR_OF_DAY);
						countdowns[i].savedMinute = (byte)calendar.get(Calendar.MINUTE);
						countdowns[i].savedSecond = (byte)calendar.get(Calendar.SECOND);
					}}
					else countdowns[i].running = false;
				}
			}
		}
	}
	
	// night-mode dialog
	private void showNightModeDialog(){
		// Kept in currentDialog so showGpsDialog can dismiss it before opening its own.
		currentDialog = new AlertDialog.Builder(this).create();
		TextView nightModeText = new TextView(this);
		nightModeText.setTextSize(20);
		nightModeText.setTextColor(Color.DKGRAY);
		nightModeText.setText(getString(R.string.askNightMode));
		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundColor(Color.WHITE);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(0, 20, 0, 20);
		Button[] confirmButtons = new Button[2];
		confirmButtons[0] = new Button(this);
		confirmButtons[0].setBackgroundResource(R.drawable.shap_btn_rect_b);
		confirmButtons[0].setTextSize(20);
		confirmButtons[0].setText(getString(R.string.btOk));
		confirmButtons[0].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				// OK switches to the grid2 background and night mode at once.
				gridLayout.setBackgroundResource(R.drawable.grid2);
				DeviceUtils.tileBackground(gridLayout);
				gridType = 2;
				nightMode = true;
				applyNightMode();
				currentDialog.dismiss();
		}});
		confirmButtons[1] = new Button(this);
		confirmButtons[1].setBackgroundResource(R.drawable.shap_btn_rect_b);
		confirmButtons[1].setTextSize(20);
		confirmButtons[1].setText(getString(R.string.btCancel));
		confirmButtons[1].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){currentDialog.dismiss();}});
		layout.addView(nightModeText, textParams);
		layout.addView(confirmButtons[0], buttonParams);
		layout.addView(confirmButtons[1], buttonParams);
		// launchReminder is cleared before the dialog shows, so the prompt appears at most once
		// however it ends; savePrefs keeps that.
		currentDialog.setView(layout, 0, 0, 0, 0); 
		// close reminder for next launch
		launchReminder = false;
		// show
		currentDialog.show();
	}
	
	
	// save the current default
	private void savePrefs(){
		// Writes every setting and item to "MyTimer". clear() is applied first at commit whatever
		// its position, so only keys written here survive: legacy history keys and "numberUser"
		// go, which makes migrateHistory run once, and stopped countdowns lose "cd_token".
		prefs = getSharedPreferences("MyTimer", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("intGridType", gridType);
		editor.putString("colorList1", joinColors(colorList));
		editor.putString("colorList2", joinColors(presetList));
		editor.putInt("intMainSTSCSize", markTextSize);
		editor.putInt("intMainResetSize", resetTextSize);
		editor.putInt("intMainSTSPSize", startTextSize);
		editor.putInt("intMainCounterSizeH", counterSizeH);
		editor.putInt("intMainCounterSizeV", counterSizeV);
		editor.putInt("bsc", backgroundColor);
		editor.putInt("baseTextColor", textColor);
		editor.putLong("lastTimer", lastActiveTime);
		editor.putInt("pm_size", stopwatchCount);
		editor.putInt("cd_size", countdownCount);
		editor.putBoolean("boolswEnable", stopwatchRunning);
		editor.putBoolean("boolcountingUp", countingUp);
		editor.putBoolean("boolVoice", voiceEnabled);
		editor.putBoolean("boolSTone", toneEnabled);
		editor.putBoolean("boolVibrate", vibrateEnabled);
		editor.putBoolean("boolNightModeOn", nightMode);
		editor.putInt("btyLang", langIndex);
		editor.putString("tvStopWatchMark", markText.getText().toString());
		// Main counter stored as total seconds, e.g. 1:2:5 as 3725; restoreState splits it again.
		editor.putInt("sw_remain_sec", swSeconds + (swMinutes * 60) + (swHours * 60 * 60));
		editor.putInt("sw_R_S", startSeconds + (startMinutes * 60) + (startHours * 60 * 60));	
		editor.putBoolean("blnFirstL", firstLaunch);
		editor.putBoolean("blnFirstL2", firstLaunch2);
		editor.putBoolean("blnLaunchR", launchReminder);
		editor.putInt("greenC", adShowCount);
		editor.putInt("adVer", adVersion);
		editor.putInt("usCN", exitCount);
		// Keeps a switched base address across launches.
		editor.putString("FEHOIEhhfdfe", baseUrl);
		editor.putInt("btyFS", fontSize);
		editor.putInt("btyRatingBar", ratingValue);
		for (byte i = 0; i < stopwatchCount; i++){
			editor.putInt("pmcolor" + i, stopwatches[i].backgroundColor);
			editor.putInt("pmcolorT" + i, stopwatches[i].textColor);
			editor.putLong("FEDDK21" + i, stopwatches[i].startTime);
			editor.putString("pm_tvItem" + i, stopwatches[i].titleText.getText().toString());
			editor.putInt("pmDay" + i, stopwatches[i].days);
			editor.putInt("pmHour" + i, stopwatches[i].hours);
			editor.putInt("pmMinus" + i, stopwatches[i].minutes);
			editor.putInt("pmSecond" + i, stopwatches[i].seconds);
			editor.putBoolean("boolPMEnable" + i, stopwatches[i].running);
		}
		for (byte i = 0; i < countdownCount; i++){
			editor.putInt("cdcolor" + i, countdowns[i].backgroundColor);
			editor.putInt("cdcolorT" + i, countdowns[i].textColor);
			editor.putString("cd_strTitle" + i, countdowns[i].itemTitle);
			editor.putString("cd_strTDate" + i, countdowns[i].itemDate);
			// Only running countdowns write their target, as epoch seconds, e.g. savedTime
			// 1234567000 ms becomes "1234567".
			editor.putBoolean("boolCDEnable" + i, countdowns[i].running);
			if (countdowns[i].running) // save time file
				editor.putString("cd_token" + i, Long.toString(countdowns[i].savedTime / 1000));
		}
		editor.clear();
		editor.commit();
		// prefs is dropped after use; the next save fetches it again.
		prefs = null;
	}

	/**
	 * Each call makes two new AdViews, a smart banner in the countdown holder and a standard
	 * banner in the stopwatch holder, both with the same unit id; the fields keep the latest pair
	 * for pause, resume and destroy.
	 */
	private void loadAds() {
		// One request builder for both ad views
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // the ad view for the second tab
        adViewTab2 = new AdView(this);
        adViewTab2.setAdSize(AdSize.SMART_BANNER);
        adViewTab2.setAdUnitId(adUnitId);
        tab2Layout.addView(adViewTab2);
        adViewTab2.loadAd(adRequestBuilder.build());
        // the ad view for the third tab
        adViewTab3 = new AdView(this);
        adViewTab3.setAdSize(AdSize.BANNER);
        adViewTab3.setAdUnitId(adUnitId);
        tab3Layout.addView(adViewTab3);
        adViewTab3.loadAd(adRequestBuilder.build());
	}
	
	// Grid type picker
	private void showGridDialog(){
		// The slider's 0 to 3 maps to no grid or one of three drawables and applies live; OK only
		// confirms with a toast, so the choice already holds however the dialog closes.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		TextView gridExp = new TextView(this);
		gridExp.setTextSize(AppConstants.dialogTextSize);
		gridExp.setText(getString(R.string.gridExp));
		SeekBar gridBar = new SeekBar(this);
		gridBar.setMax(3);
		gridBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int gridResId;
				switch (progress){
				case 1: gridResId = R.drawable.grid; gridType = 1; break;
				case 2: gridResId = R.drawable.grid2; gridType = 2; break;
				case 3: gridResId = R.drawable.grid3; gridType = 3; break;
				default: gridResId = 0; gridType = 0; break;
				}
				if (gridType > 0){
					gridLayout.setBackgroundResource(gridResId);
					DeviceUtils.tileBackground(gridLayout);
				}
				else gridLayout.setBackgroundColor(Color.TRANSPARENT);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		// The listener is attached first so a saved grid above 0 is reapplied; for 0 no change
		// event occurs.
		gridBar.setProgress(gridType);
		Button button = new Button(this);
		button.setBackgroundResource(R.drawable.shap_btn_rect_b);
		button.setTextSize(20);
		button.setText(getString(R.string.btOk));
		button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				showToast(getString(R.string.grid) + ": " + gridType); // value: 0-3
				dialog.dismiss();
			}});
		layout.setPadding(0, 6 * dip, 0, 10 * dip);
		layout.addView(gridExp, buttonParams);
		layout.addView(gridBar, buttonParams);
		layout.addView(button, buttonParams);
		dialog.setView(layout, 0, 0, 0, 0); 
		dialog.show();
	}
	
	private void showSoundDialog(){
		// Each box writes its flag on tap (ids 1000 to 1002); OK just closes, and the next
		// savePrefs keeps the flags.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		final CheckBox voiceBox = new CheckBox(this), toneBox = new CheckBox(this);
		final CheckBox vibrateBox = new CheckBox(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		View.OnClickListener cbListener = new View.OnClickListener(){
			public void onClick(View v){
				switch (v.getId()) {
		        case 1000:
		            voiceEnabled = voiceBox.isChecked();
		            break;
		        case 1001:
		            toneEnabled = toneBox.isChecked();
		            break;
		        case 1002:
		          vibrateEnabled = vibrateBox.isChecked();
		            break;
				}
			}
		};
		voiceBox.setText(getString(R.string.Voice));
		voiceBox.setTextColor(Color.BLACK);
		voiceBox.setId(1000);
		voiceBox.setOnClickListener(cbListener);
		toneBox.setText(getString(R.string.STone));
		toneBox.setTextColor(Color.BLACK);
		toneBox.setId(1001);
		toneBox.setOnClickListener(cbListener);		
		vibrateBox.setText(getString(R.string.vibration));
		vibrateBox.setTextColor(Color.BLACK);
		vibrateBox.setId(1002);
		vibrateBox.setOnClickListener(cbListener);
		Button button = new Button(this);
		button.setBackgroundResource(R.drawable.shap_btn_rect_b);
		button.setTextSize(20);
		button.setText(getString(R.string.btOk));
		button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
			}});
		voiceBox.setChecked(voiceEnabled); toneBox.setChecked(toneEnabled);
		vibrateBox.setChecked(vibrateEnabled);
		layout.setPadding(0, 6 * dip, 0, 10 * dip);
		layout.addView(voiceBox, buttonParams);
		layout.addView(toneBox, buttonParams);
		layout.addView(vibrateBox, buttonParams);
		layout.addView(button, buttonParams);
		dialog.setView(layout, 0, 0, 0, 0); 
		dialog.show();
	}
	
	private void showNightCheckDialog(){
		// Night mode toggles and repaints on tap; OK just closes.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		final CheckBox nightModeBox = new CheckBox(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		nightModeBox.setText(getString(R.string.nightm));
		nightModeBox.setTextColor(Color.BLACK);
		nightModeBox.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				nightMode = nightModeBox.isChecked();
				applyNightMode();
		}});
		Button button = new Button(this);
		button.setBackgroundResource(R.drawable.shap_btn_rect_b);
		button.setTextSize(20);
		button.setText(getString(R.string.btOk));
		button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
			}});
		nightModeBox.setChecked(nightMode);
		layout.setPadding(0, 6 * dip, 0, 10 * dip);
		layout.addView(nightModeBox, buttonParams);
		layout.addView(button, buttonParams);
		dialog.setView(layout, 0, 0, 0, 0); 
		dialog.show();
	}
	
	// backup and restore option
	private void openBackup(){
		// Saved first because this activity finishes right after the hand-over to BKRS.
		savePrefs();
		// Prepare intents
		Intent backupIntent = new Intent(getApplicationContext(), BKRS.class);
		backupIntent.putExtra("strLang", langCode);
		backupIntent.putExtra("UNPD1235", accountId);
		backupIntent.putExtra("intpxOfDIP", dip);
		backupIntent.putExtra("SW1", screenWidth);
		// Fire the session activity
		startActivity(backupIntent);
		finish();
	}
			
	// account option
	private void openAccount(){
		// Same hand-over pattern as openBackup, to CLDAcc, also passing the font size.
		savePrefs();
		// Prepare intents
		Intent accountIntent = new Intent(getApplicationContext(), CLDAcc.class);
		accountIntent.putExtra("strLang", langCode);
		accountIntent.putExtra("UNPD1235", accountId); // pass on account id
		accountIntent.putExtra("intCallFrom", 0);
		accountIntent.putExtra("intpxOfDIP", dip);
		accountIntent.putExtra("btyFontSize", fontSize);
		// Fire the CLDA activity
		startActivity(accountIntent);
		finish();
	}

	// All-inclusive "start" preset	
	@SuppressLint("SimpleDateFormat")
	public void startStopwatch(){
		// Time stamp for the log line.
		calendar = Calendar.getInstance();
		SimpleDateFormat dateForm = new SimpleDateFormat("MMM dd, HH:mm:ss");
		String timeMemo = dateForm.format(calendar.getTime());
		// Base for the first split mark.
		markedSeconds = (swSeconds + (swMinutes * 60) + (swHours * 60 * 60));
		boolean started = true;
		// Up always starts; down needs a non-zero value and otherwise shows the zeroCount toast
		// and changes nothing.
		if (upDownGroup.getCheckedRadioButtonId() == R.id.rgbtnUp){
			startStopButton.setText(getString(R.string.btStop));
			stopwatchRunning = true;
			upDownGroup.getChildAt(0).setEnabled(false);
			upDownGroup.getChildAt(1).setEnabled(false);
			resetButton.setEnabled(false);
			setTimeButton.setEnabled(false);
			markStButton.setEnabled(true);
			markScButton.setEnabled(true);
			markLog += "\n" + getString(R.string.rg_count_up) + " " +
				 getString(R.string.swMarkStart) + " @ " + timeMemo;
			countingUp = true;
		}
		else{
			// Each part is non-negative, so a sum of 0 means 0:0:0.
			if ((swHours + swMinutes + swSeconds) <= 0){
				showToast(getString(R.string.zeroCount));
				started = false;
			}
			else{
				startStopButton.setText(getString(R.string.btStop));
				stopwatchRunning = true; 
				upDownGroup.getChildAt(0).setEnabled(false);
				upDownGroup.getChildAt(1).setEnabled(false);
				resetButton.setEnabled(false);
				setTimeButton.setEnabled(false);
				markStButton.setEnabled(true);
				markScButton.setEnabled(true);
				markLog += "\n" + getString(R.string.rg_count_down) + " " +
				 getString(R.string.swMarkStart) + " @ " + timeMemo;
				countingUp = false;
		}}
		if (started){
			markText.setText(markLog);
			// Remembered so tickDown can restore it when the count-down ends.
			startHours = swHours; startMinutes = swMinutes; startSeconds = swSeconds;
		}
		// Delayed so the new log line is laid out before scrolling to it.
		scrollHandler.postDelayed(new Runnable(){
	        public void run(){
	        	tab1Scroll.fullScroll(ScrollView.FOCUS_DOWN);
	        }}, 500);
	}
	
	// Countdowns Menu
	public void showCountdownMenu(final byte index){
		// Menu positions map to: 0 time menu, 1 title (type 1), 2 text color (type 4), 3
		// background (type 3), anything else delete.
		final CharSequence[] menuItems = {getString(R.string.setEvDateTime), getString(R.string.btChangeTitle),
				getString(R.string.changeColorT), getString(R.string.changeColor), getString(R.string.btDelTimer)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					 case 0: showTimeTypeMenu(index); break;
					 case 1: showColorDialog(1, index); break;
					 case 2: showColorDialog(4, index); break;
					 case 3: showColorDialog(3, index); break;
					 default: showDeleteConfirm(index, (byte)0); break;
				}}
		};
		builder.setItems(menuItems, listener);
		builder.create().show();
	}
	
	// confirm reset and save event timer/ countdown
	public void showResetConfirm(final byte index, final byte type){
		// Check = 0; Reset = 1; Save = 2;
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		// type 0 stops a countdown and is refused with a toast when it is not running; 1 zeroes a
		// stopwatch; 2 saves its record first, then zeroes it. Only OK (id 0) acts.
		if (type == 0) //countdown reset
			if (!countdowns[index].running) {showToast("-_-?");return;}
		View.OnClickListener resetConfirmListener = new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
				switch(v.getId()){
				case 0: if (type == 1 || type == 2)
						{if (type == 2) saveStopwatchRecord(index);
						
						// zeroize the corresponding item
						stopwatches[index].days = 0;
						stopwatches[index].hours = 0;
						stopwatches[index].minutes = 0;
						stopwatches[index].seconds = 0;
						stopwatches[index].dayText.setText("0");
						stopwatches[index].timeText.setText("0:0:0");
						// The label goes back to Start while the item's running flag is left as it
						// was.
						stopwatches[index].startStopButton.setText(getString(R.string.btStart));
						stopwatches[index].resetButton.setEnabled(true);}
						
						else if (type == 0) // for stopping a countdown
						{countdowns[index].running = false;
						// -1 in the saved hour and year marks the countdown as having no target.
						countdowns[index].savedHour = -1;
						countdowns[index].savedYear = -1;
						countdowns[index].timeText.setText("0:0:0");
						countdowns[index].dayText.setText("0");}
					break;
				}}};
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(0, 20, 0, 20);
		TextView warningText = new TextView(this);
		warningText.setTextSize(AppConstants.dialogTextSize);
		warningText.setText(getString((type == 2) ? R.string.pmRegister: R.string.resetConfirm));
		Button[] confirmDeleteButtons = new Button[2];
		for (int i = 0; i < 2; i++){
			confirmDeleteButtons[i] = new Button(this);
			confirmDeleteButtons[i].setBackgroundResource(R.drawable.shap_btn_rect_b);
			confirmDeleteButtons[i].setTextSize(20);
			confirmDeleteButtons[i].setId(i);
			confirmDeleteButtons[i].setOnClickListener(resetConfirmListener);
		}
		confirmDeleteButtons[0].setText(getString(R.string.btOk));
		confirmDeleteButtons[1].setText(getString(R.string.btCancel));
		layout.addView(warningText, textParams);
		layout.addView(confirmDeleteButtons[0], buttonParams);
		layout.addView(confirmDeleteButtons[1], buttonParams);
		dialog.setView(layout, 0, 0, 0, 0); 
		dialog.show();
	}

	// alert dialog to inform user to switch on Location Manager or not
	public void showGpsDialog(int typeCode) {
		// Only one GPS dialog at a time; an unknown code closes the old one and shows nothing.
		if (currentDialog != null) currentDialog.dismiss(); // avoid overlapping
		switch (typeCode){
			case 1:
				dialogBuilder = new AlertDialog.Builder(this); // no GPS support
				dialogBuilder.setMessage(getString(R.string.gpsErr));
				// A null listener means OK only closes.
				dialogBuilder.setPositiveButton(getString(R.string.btOk), null);
				break;
			case 2:
				dialogBuilder = new AlertDialog.Builder(this).setMessage(getString(R.string.gpsSwitch))
						.setPositiveButton(getString(R.string.btOk), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(settingsIntent);
							}
						})
				.setNegativeButton(getString(R.string.btCancel), null);
				break;
			default:
				return;
		}
		currentDialog = dialogBuilder.create();
		currentDialog.show();
	}

	// append the list into final array
	public void addStopwatch(int bgColor, int tColor, long pk) {
		// Callers keep stopwatchCount below maxStopwatches; pk becomes the item's record key.
		stopwatches[stopwatchCount] = new StopwatchItem(this, bgColor, tColor, pk);
		tab3Items.addView(stopwatches[stopwatchCount].rowLayout);
		stopwatches[stopwatchCount].index = stopwatchCount;
		stopwatchCount++;
		if (stopwatchCount >= maxStopwatches) addPmButton.setEnabled(false);
	}
	
	// append the list into final array, |pk:now|
	public void addStopwatchNamed(String name) {		
		// Empty names become "---".
		if (name.equals("")) name = "---";
		int prevColor = 123;
		// The new color differs from the last item's where possible; 123 stands for an empty list.
		if (stopwatchCount > 0) prevColor = stopwatches[stopwatchCount - 1].backgroundColor;
		int desiredColor = pickRandomColor(prevColor);
		// The record key is now in epoch seconds.
		stopwatches[stopwatchCount] = new StopwatchItem(this, desiredColor, Color.DKGRAY, System.currentTimeMillis() / 1000);
		tab3Items.addView(stopwatches[stopwatchCount].rowLayout);
		stopwatches[stopwatchCount].index = stopwatchCount;
		stopwatches[stopwatchCount].titleText.setText(name);
		stopwatchCount++;
		if (stopwatchCount >= maxStopwatches) addPmButton.setEnabled(false);
		// Posted so the scroll runs after the new row is laid out.
		tab3Scroll.post(new Runnable(){
	        public void run(){
	        	tab3Scroll.fullScroll(ScrollView.FOCUS_DOWN);
	        }});
	}

	// state the action for ST ALL & SP ALL
	public void showStartAllDialog(final boolean start){
		// Sets every stopwatch item's running flag and label; the main stopwatch and item reset
		// buttons are left as they are. Only OK (id 0) acts.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		View.OnClickListener startAllClickListener = new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
				switch(v.getId()){
				case 0: if (start == false)
							{
							for (byte i = 0; i < stopwatchCount; i++){
								stopwatches[i].running = false;
								stopwatches[i].startStopButton.setText(getString(R.string.btStart));
							}
							showToast(getString(R.string.stopAllC));
							}
						else{
							for (byte i = 0; i < stopwatchCount; i++){
								stopwatches[i].running = true;
								stopwatches[i].startStopButton.setText(getString(R.string.btStop));
							}
							showToast(getString(R.string.startAllC));
							 }
						break;
				}}};
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(0, 20, 0, 20);
		TextView warningText = new TextView(this);
		warningText.setTextSize(AppConstants.dialogTextSize);
		warningText.setText(getString((start == false) ? R.string.stopAll : R.string.startAll));
		Button[] confirmButtons = new Button[2];
		for (int i = 0; i < 2; i++){
			confirmButtons[i] = new Button(this);
			confirmButtons[i].setBackgroundResource(R.drawable.shap_btn_rect_b);
			confirmButtons[i].setTextSize(20);
			confirmButtons[i].setId(i);
			confirmButtons[i].setOnClickListener(startAllClickListener);
		}
		confirmButtons[0].setText(getString(R.string.btOk));
		confirmButtons[1].setText(getString(R.string.btCancel));
		layout.addView(warningText, textParams);
		layout.addView(confirmButtons[0], buttonParams);
		layout.addView(confirmButtons[1], buttonParams);
		dialog.setView(layout, 0, 0, 0, 0); 
		dialog.show();
	}

	// apply the language early enough
	@Override
	protected void attachBaseContext(Context base) {
		// Runs before onCreate, so preferences are read from the base context, and the wrapped
		// context carries the locale for all resources. 12 maps to traditional and 13 to
		// simplified Chinese; 0, also the value when nothing is saved, uses the device language.
		langIndex = (byte)base.getSharedPreferences("MyTimer", Context.MODE_PRIVATE).getInt("btyLang", 0);
		Locale locale = null;
		if (langIndex != 0){
			if (langIndex == 12) locale = Locale.TRADITIONAL_CHINESE;
			else if (langIndex == 13) locale = Locale.SIMPLIFIED_CHINESE;
			else locale = new Locale(languageCodeFor(langIndex));
		}
		
		// Device language detection
		if (locale == null){
			String systemLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
			locale = new Locale(systemLanguage);		
		}
		super.attachBaseContext(LocaleContextWrapper.wrapContext(base, locale));
	}

	// stop the main stopwatch and log the stop mark
	@SuppressLint("SimpleDateFormat")
	public void stopStopwatch(){
		// Mirrors startStopwatch: unlocks direction, reset and set time, disables marks and logs a
		// stop line named by the checked direction.
		calendar = Calendar.getInstance();
		SimpleDateFormat dateForm = new SimpleDateFormat("MMM dd, HH:mm:ss");
		String timeMemo = dateForm.format(calendar.getTime());
		startStopButton.setText(getString(R.string.btStart));
		stopwatchRunning = false;
		upDownGroup.getChildAt(0).setEnabled(true);
		upDownGroup.getChildAt(1).setEnabled(true);
		resetButton.setEnabled(true);
		setTimeButton.setEnabled(true);
		markStButton.setEnabled(false);
		markScButton.setEnabled(false);
		markLog += "\n" + (upDownGroup.getCheckedRadioButtonId() == R.id.rgbtnUp ?
				getString(R.string.rg_count_up) : getString(R.string.rg_count_down)) +
				" " + getString(R.string.swMarkStop) + " @ " + timeMemo;
		markText.setText(markLog);
		scrollHandler.postDelayed(new Runnable(){
	        public void run(){
	        	tab1Scroll.fullScroll(ScrollView.FOCUS_DOWN);
	        }}, 500);
	}
	
	// Stopwatches Menu
	public void showStopwatchMenu(final byte index){
		// Positions: 0 save record (type 2), 1 analysis, 2 title (type 2), 3 text color (type 6),
		// 4 background (type 5), 5 delete.
		final CharSequence[] menuItems = {getString(R.string.pmRegisterA), getString(R.string.btAnalysis),
				getString(R.string.btChangeTitle), getString(R.string.changeColorT),
				getString(R.string.changeColor), getString(R.string.btDelTimer)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					 case 0: showResetConfirm(index, (byte)2); break;
					 case 1:
						 if (stopwatches[index].startTime > 0) // don't pick empty records
						 {Intent intent = new Intent(getApplicationContext(), ANS.class);
						 // Passes screen size, the record key, language, title, font size and dip
						 // to the ANS activity.
						 intent.putExtra("shFEDDK2123", screenHeight);
						 intent.putExtra("sewFEDDK21", screenWidth);
						 intent.putExtra("DDRecooID2", stopwatches[index].startTime);
						 intent.putExtra("LnagNam", langCode);
						 intent.putExtra("DDRecooNam", stopwatches[index].titleText.getText().toString());
						 intent.putExtra("btyFontSize", fontSize);
						 intent.putExtra("intpxOfDIP", dip);
						 startActivity(intent);}
						 else showToast(getString(R.string.noData));
						 break;
					 case 2: showColorDialog(2, index); break;
					 case 3: showColorDialog(6, index); break;
					 case 4: showColorDialog(5, index); break;
					 case 5: showDeleteConfirm(index, (byte)1); break;
					 default: break;
				}}
		};
		builder.setItems(menuItems, listener);
		builder.create().show();
	}

	// append the list into final arrays - just like addStopwatchNamed
	public void addCountdownNamed(String name) {
		// Same as addStopwatchNamed, then opens the time menu so the new countdown gets its target
		// at once.
		if (name.equals("")) name = "---";
		int prevColor = 123;
		if (countdownCount > 0) prevColor = countdowns[countdownCount - 1].backgroundColor;
		int desiredColor = pickRandomColor(prevColor);
		countdowns[countdownCount] = new CountdownItem(this, desiredColor, Color.DKGRAY);
		tab2Items.addView(countdowns[countdownCount].rowLayout);
		countdowns[countdownCount].index = countdownCount;
		countdowns[countdownCount].itemTitle = name;
		countdowns[countdownCount].itemDate = " (---)";
		countdowns[countdownCount].titleText.setText(countdowns[countdownCount].itemTitle + " (---)");
		countdownCount++;
		if (countdownCount >= maxCountdowns) addCdButton.setEnabled(false);
		tab2Scroll.post(new Runnable(){
	        public void run(){
	        	tab2Scroll.fullScroll(ScrollView.FOCUS_DOWN);
	        }});
		// The new item sits in the last used slot.
		showTimeTypeMenu((byte)(countdownCount - 1));
	}

	public void recordMark(boolean isST) {
		// fill into the mark field		
		String itemText = String.format(getString(R.string.stopWatchSTSC), swHours, swMinutes, swSeconds);
		// isST logs a split measured from markedSeconds; otherwise the current value is logged and
		// the counter restarts from 0.
		if (isST){
			int seconds, startSeconds = 0;
			// Up: marked 60 and now 150 give a split of 90, shown as 0:1:30. Down: marked 300 and
			// now 200 give 100. Either way markedSeconds moves to now.
			if (countingUp){
				seconds = (swHours * 60 * 60) + (swMinutes * 60) + swSeconds;
				startSeconds = markedSeconds;
			}else{
				seconds = markedSeconds;
				startSeconds = (swHours * 60 * 60) + (swMinutes * 60) + swSeconds;
			}
			seconds -= startSeconds;
			markedSeconds = (swHours * 60 * 60) + (swMinutes * 60) + swSeconds;
			markLog += "\n" + getString(R.string.btMarkST) + " " + formatStopwatch(seconds);
		}
		else{
			markLog += "\n" + getString(R.string.btMarkSC) + " " + itemText;
			stopWatchText.setText("0:0:0");
			// Only the value is cleared; running state and start value stay.
			swHours = swMinutes = swSeconds = 0;
		}
		markText.setText(markLog);
		scrollHandler.postDelayed(new Runnable(){
	        public void run(){
	        	tab1Scroll.fullScroll(ScrollView.FOCUS_DOWN);
	        }}, 500);
	}

	// check if there's a GPS source to read from
	public int getGpsState(){
		// 0 when there is no location service or no GPS provider, else 1; whether GPS is switched
		// on is not checked.
		LocationManager lManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        if (!(lManager != null && lManager.getAllProviders() != null && lManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))) return 0; // no provider
		return 1;
	}

	// button click -- action for a stopwatch, like reset and save record
	public void showStopwatchActionMenu(final byte index){
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		// Nothing to reset or save for an item at zero.
		if ((stopwatches[index].days + stopwatches[index].hours + stopwatches[index].minutes + stopwatches[index].seconds) <= 0){showToast("-_-?");return;}
		View.OnClickListener buttonListener = new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
				switch(v.getId()){
				// Image button 0 resets (type 1) and 1 saves, then resets (type 2).
				case 0: showResetConfirm(index, (byte)1); break;
				case 1: showResetConfirm(index, (byte)2); break;
				}
			}
		};
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(0, 20, 0, 20);
		ImageButton[] buttons = new ImageButton[2];
		for (int i = 0; i < 2; i++){
			buttons[i] = new ImageButton(this);
			buttons[i].setBackgroundResource(R.drawable.shap_btn_rect_b);
			buttons[i].setId(i); 
			buttons[i].setOnClickListener(buttonListener);
		}
		buttons[0].setImageResource(R.drawable.l1);
		buttons[1].setImageResource(R.drawable.l2);
		layout.addView(buttons[0], buttonParams);
		layout.addView(buttons[1], buttonParams);
		dialog.setView(layout, 0, 0, 0, 0); 
		dialog.show();
	}

	// Call proper after-input function
	public void showRenameDialog(final boolean isCountdown) {
		// OK (id 0) adds a countdown or stopwatch named from the text field; Cancel only closes.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		final EditText itemInput = new EditText(this);
		View.OnClickListener nameGotListener = new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
				switch (v.getId()){
					case 0: if (isCountdown) addCountdownNamed(itemInput.getText().toString());
							else addStopwatchNamed(itemInput.getText().toString()); break;
				}
			}
		};
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(0, 20, 0, 20);
		TextView titleText = new TextView(this); // remind title info
		titleText.setTextSize(AppConstants.dialogTextSize);
		titleText.setText(getString(R.string.btChangeTitle));		
		Button[] buttons = new Button[2];
		for (int i = 0; i < 2; i++){
			buttons[i] = new Button(this);
			buttons[i].setBackgroundResource(R.drawable.shap_btn_rect_b);
			buttons[i].setTextSize(20);
			buttons[i].setId(i);
			buttons[i].setOnClickListener(nameGotListener);
		}
		buttons[0].setText(getString(R.string.btOk));
		buttons[1].setText(getString(R.string.btCancel));
		layout.addView(titleText, textParams);
		layout.addView(itemInput, buttonParams);
		layout.addView(buttons[0], buttonParams);
		layout.addView(buttons[1], buttonParams);		
		dialog.setView(layout, 0, 0, 0, 0); 
		dialog.show();
	}

	// call the proper start/ stop
	public void onStartStopClick(){
		if (stopwatchRunning) stopStopwatch();
		else startStopwatch();
	}

	// A setting dialog for the main stopwatch (-1) or a countdown (its index)
	public void showSetTimeDialog(final byte type){
		// type -1 edits the main stopwatch without a days field; any other value is a countdown
		// index whose target becomes now plus the entered duration.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(0, 20, 0, 20);			
		LinearLayout timeLayout = new LinearLayout(this);
		timeLayout.setOrientation(LinearLayout.HORIZONTAL);	
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		final EditText secondsInput = new EditText(this);
		secondsInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		final EditText minutesInput = new EditText(this);
		minutesInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		final EditText hourInput = new EditText(this);
		hourInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		final EditText dayInput = new EditText(this);
		dayInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		TextView secondText = new TextView(this); secondText.setText(getString(R.string.second));
		TextView minuteText = new TextView(this); minuteText.setText(getString(R.string.minute));
		TextView hourText = new TextView(this); hourText.setText(getString(R.string.hour));
		TextView dayText = new TextView(this); dayText.setText(getString(R.string.day));
		// days only for countdowns
		if (type != -1){timeLayout.addView(dayInput);timeLayout.addView(dayText);}
		timeLayout.addView(hourInput); timeLayout.addView(hourText);
		timeLayout.addView(minutesInput); timeLayout.addView(minuteText);
		timeLayout.addView(secondsInput); timeLayout.addView(secondText);
		View.OnClickListener timeSetListener = new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
				switch(v.getId()){
				case 0:
					int daysInt = 0, hoursInt = 0, minutesInt = 0, secondsInt = 0;					
					// Empty or non-numeric fields count as 0.
					if (type != -1){try{daysInt = Integer.parseInt(dayInput.getText().toString());}catch(Exception e){daysInt = 0;}}
					try{secondsInt = Integer.parseInt(secondsInput.getText().toString());}catch(Exception e){}
					try{minutesInt = Integer.parseInt(minutesInput.getText().toString());}catch(Exception e){}
					try{hoursInt = Integer.parseInt(hourInput.getText().toString());}catch(Exception e){}
					// Overflow carries upward, e.g. 0 h 75 min 90 s becomes 1:16:30.
					if (secondsInt > 59){minutesInt += secondsInt / 60; secondsInt = secondsInt % 60;}
					if (minutesInt > 59){hoursInt += minutesInt / 60; minutesInt = minutesInt % 60;}
					// Only countdowns carry hours into days; the main counter keeps large hours.
					if (type != -1){if (hoursInt > 23){daysInt += hoursInt / 24; hoursInt = hoursInt % 24;}}
					try{
						if (type == -1){swHours = (short)hoursInt; swMinutes = (byte)minutesInt; swSeconds = (byte)secondsInt;}
						else{
							countdowns[type].days = daysInt;
							countdowns[type].hours = hoursInt;
							countdowns[type].minutes = minutesInt;
							countdowns[type].seconds = secondsInt;
							// Total seconds of the duration, e.g. 1 day 2 h gives 93600.
							int seconds = secondsInt + (minutesInt * 60) +
									(hoursInt * 60 * 60) + (daysInt * 24 * 60 * 60);
							if (seconds > 0){
								// 1000L makes the product long, so durations above about 24 days
								// do not overflow int.
								calendar = Calendar.getInstance(); calendar.setTimeInMillis(calendar.getTimeInMillis() + seconds * 1000L);
								countdowns[type].savedTime = calendar.getTimeInMillis(); countdowns[type].running = true;
								countdowns[type].itemDate = " (" + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1)
									+ "-" + calendar.get(Calendar.DAY_OF_MONTH) + ", " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ")";
								countdowns[type].titleText.setText(countdowns[type].itemTitle + countdowns[type].itemDate);
							}
							else showToast(getString(R.string.zeroCount));
						}
					}catch(Exception e){if (type == -1){swHours = swMinutes = swSeconds = 0;}}
					// The main display is refreshed whichever target was edited.
					stopWatchText.setText(swHours + ":" + swMinutes + ":" + swSeconds);
					break;
		}}};
		TextView titleText = new TextView(this);
		titleText.setTextColor(Color.DKGRAY);
		titleText.setTextSize(AppConstants.dialogTextSize);
		titleText.setText(getString(R.string.setTime));
		Button[] confirmButtons = new Button[2];
		for (int i = 0; i < 2; i++){
			confirmButtons[i] = new Button(this);
			confirmButtons[i].setBackgroundResource(R.drawable.shap_btn_rect_b);
			confirmButtons[i].setTextSize(20);
			confirmButtons[i].setId(i);
			confirmButtons[i].setOnClickListener(timeSetListener);
		}
		confirmButtons[0].setText(getString(R.string.btOk));
		confirmButtons[1].setText(getString(R.string.btCancel));
		layout.addView(titleText, textParams);
		layout.addView(timeLayout, buttonParams);
		layout.addView(confirmButtons[0], buttonParams);
		layout.addView(confirmButtons[1], buttonParams);
		dialog.setView(layout, 0, 0, 0, 0); 
		dialog.show();
	}

	@Override
	// Provides gesture control for tab switching
	public boolean dispatchTouchEvent(MotionEvent ev){
		// Views handle the touch first and the detector still sees every event, so swipes register
		// over buttons and lists.
		super.dispatchTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}	
	
	// confirm reset for stopwatch
	public void showResetStopwatchDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		View.OnClickListener resetConfirmListener = new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
				switch(v.getId()){
				// Clears the value and log; the start value used by tickDown is kept.
				case 0:swHours = swSeconds = swMinutes = 0;
					stopWatchText.setText(swHours + ":" + swMinutes + ":" + swSeconds);
					markLog = "";
					markText.setText(markLog);
					break;
				}}};
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(0, 20, 0, 20);
		TextView warningText = new TextView(this);
		warningText.setTextSize(AppConstants.dialogTextSize);
		warningText.setText(getString(R.string.resetConfirm));
		Button[] confirmDeleteButtons = new Button[2];
		for (int i = 0; i < 2; i++){
			confirmDeleteButtons[i] = new Button(this);
			confirmDeleteButtons[i].setBackgroundResource(R.drawable.shap_btn_rect_b);
			confirmDeleteButtons[i].setTextSize(20);
			confirmDeleteButtons[i].setId(i);
			confirmDeleteButtons[i].setOnClickListener(resetConfirmListener);
		}
		confirmDeleteButtons[0].setText(getString(R.string.btOk));
		confirmDeleteButtons[1].setText(getString(R.string.btCancel));
		layout.addView(warningText, textParams);
		layout.addView(confirmDeleteButtons[0], buttonParams);
		layout.addView(confirmDeleteButtons[1], buttonParams);
		dialog.setView(layout, 0, 0, 0, 0); 
		dialog.show();
	}

	// Check the location permission and start reading the GPS if granted
	public void checkLocationPermission() {
		// Granted: start updates. Otherwise, with no rationale due (first ask or "don't ask
		// again"), a confirm dialog explains first and its OK re-arms one request; with a
		// rationale due the system request is made directly.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED){
			requestGpsUpdates();
    	}
		else {
			locationPermissionAsked = true;
			// With no rationale due, a confirm dialog is shown first.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {showConfirm(getString(R.string.useGPSHint), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					if (i == DialogInterface.BUTTON_POSITIVE) {
						canRequestPermission = true;
						requestLocationPermission();
					} else showToast(getString(R.string.useGPSHint));
				}});}
			else requestLocationPermission();
    	}
	}
	
	// stop all GPS-related action
	public void stopGps() {
		// Needs the locationManager set in onCreate; clearing gpsActive lets requestGpsUpdates
		// register again.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			gpsActive = false;
		}
	}
	
	/**
	 * Loads preferences and launch extras, then either hands over to the tutorial or builds the
	 * screen: locale, window flags, alarms, notification builder, tabs, views and listeners,
	 * settings page, state restore, legacy migration, sizes and delayed fitting. The location
	 * listener is created in both cases, and the night-mode prompt only while not finishing.
	 */
	@Override
	@SuppressLint("ResourceType")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		systemLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
		density = getApplicationContext().getResources().getDisplayMetrics().density;
		prefs = getSharedPreferences("MyTimer", MODE_PRIVATE);
		loadPrefs();
		
		// read from the launching intent
		Intent intent = getIntent(); // Intent can be null
		Bundle extras = (intent == null)? null : intent.getExtras();
		byte type = 0, value = 0;
		if (extras != null){
			type = extras.getByte("type");
			value = extras.getByte("value");
			String delegateSD = extras.getString("SD");
			// The account id is taken only when returning from the backup or account screens.
			if (delegateSD != null && (delegateSD.equals("BKRS") || delegateSD.equals("CLDA")))
				accountId = extras.getString("UNPD1235");
		}
		
		// modify
		switch (type) {
			case 1: langIndex = value; break; // user-defined
			case 11: firstLaunch = false; break; // tutorial
		}

		// Launch tutorial
		if (firstLaunch) openTutorial();
		else {
		
		// Applied before any view is inflated so strings load in this language.
		setLanguage(langIndex);
		
		// Load the variables
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // always on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // no information bar
		Display screen = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = screen.getWidth();
		screenHeight = screen.getHeight();
		// Truncated, e.g. density 2.75 gives dip 2.
		dip = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		// These margins are set again after restoreState, with different button margins.
		textParams.setMargins(dip * 8, 0, dip * 8, 0);
		buttonParams.setMargins(dip * 8, 20, dip * 8, 0);
		orientation = getResources().getConfiguration().orientation;
		fadeIn = new AlphaAnimation(0, 1); fadeIn.setDuration(3000);

		// initiate the service so as to use the schedule event lately
		alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with no flags; onResume cancels it with the same intent.
		alarmIntent = PendingIntent.getActivity(this, 0,  new Intent(this, MyTimer.class), 0); // Instantiate the alarm
		Intent cdIntentToSet = new Intent(this, MyTimer.class);
		cdIntentToSet.putExtra("CD", true); // tell the handle to auto-tab-switch
		cdIntent = PendingIntent.getActivity(MyTimer.this, 1, cdIntentToSet,
						PendingIntent.FLAG_UPDATE_CURRENT);
		
		// notification styles
		Resources res = getResources();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationHelper = new NotificationCompat.Builder(this).
				setContentTitle(getString(R.string.cdTitle)).
				setTicker(getString(R.string.app_name)).
				setWhen(System.currentTimeMillis()).
				setContentIntent(cdIntent).
				setDefaults(Notification.DEFAULT_SOUND).
				setLights(Color.YELLOW, 1000, 1000).
				setAutoCancel(true).
				setSmallIcon(DeviceUtils.getAppIcon()).
				setColor(-16740865);
		
		// init the TabHost, the event listener and default animation
		tabHost = getTabHost(); // The activity TabHost
		LayoutInflater.from(this).inflate(R.layout.activity_my_timer, tabHost.getTabContentView(), true);	
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("", res.getDrawable(R.drawable.r1)).setContent(R.id.tab1));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("", res.getDrawable(R.drawable.r2)).setContent(R.id.tab2));
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator("", res.getDrawable(R.drawable.r3)).setContent(R.id.tab3));
		tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator("", res.getDrawable(R.drawable.r4)).setContent(R.id.tab4));
		tabHost.setOnTabChangedListener(new TabSwitchAnimator(this, tabHost));
		// The first indicator's height stands for all four; each is set to 70% of it.
		tabHeight = tabHost.getTabWidget().getChildAt(0).getLayoutParams().height; // The same as others
		tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = (int)(0.7d * tabHeight);
		tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = (int)(0.7d * tabHeight);
		tabHost.getTabWidget().getChildAt(2).getLayoutParams().height = (int)(0.7d * tabHeight);
		tabHost.getTabWidget().getChildAt(3).getLayoutParams().height = (int)(0.7d * tabHeight);
		tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.tb_bg);
		tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.tb_bg);
		tabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.tb_bg);
		tabHost.getTabWidget().getChildAt(3).setBackgroundResource(R.drawable.tb_bg);
		
		// get the UI elements for grid and colors
		gridLayout = findViewById(R.id.lo_grid1);
		int gridResId;
		switch (gridType){
		case 1: gridResId = R.drawable.grid; break;
		case 2: gridResId = R.drawable.grid2; break;
		case 3: gridResId = R.drawable.grid3; break;
		default: gridResId = 0; break;
		}
		// 0 keeps the layout's own background.
		if (gridType > 0){
			gridLayout.setBackgroundResource(gridResId);
			DeviceUtils.tileBackground(gridLayout);
		}
		tab1Row1 = findViewById(R.id.tab1L1);
		tab1Row2 = findViewById(R.id.tab1L2);
		tab1Scroll = findViewById(R.id.svSWM);
		stopWatchText = findViewById(R.id.tvStopWatch);
		stopWatchText.setPadding(0, 0, 0, 0);
		upRadio = findViewById(R.id.rgbtnUp);
		downRadio = findViewById(R.id.rgbtnDown);	
		markText = findViewById(R.id.tvStopWatchMark);
		startStopButton = findViewById(R.id.btnStartStop);
		startStopButton.setPadding(0, 0, 0, 0);
		markStButton = findViewById(R.id.btnMarkST);
		markStButton.setPadding(0, 0, 0, 0);
		markScButton = findViewById(R.id.btnMarkSC);
		markScButton.setPadding(0, 0, 0, 0);
		resetButton = findViewById(R.id.btnReset);
		resetButton.setPadding(8, 0, 1, 0);
		setTimeButton = findViewById(R.id.btnSetTime);
		upDownGroup = findViewById(R.id.rgbtnUpDown);
		// Up is the default; restoreState switches to down when that was saved.
		upDownGroup.check(R.id.rgbtnUp);
		
		// one listener for the buttons of the stopwatch and list pages
		View.OnClickListener genericButtonSetListener = new View.OnClickListener(){
			public void onClick(View v){
				switch (v.getId()){
					case 3001: onStartStopClick(); break;
					case 3002: showResetStopwatchDialog(); break;
					case 3003: showSetTimeDialog((byte)-1); break; // set time for stopwatch
					case 3004: recordMark(true);break;//record mark for stopwatch
					case 3005: recordMark(false);break;//record mark for tally
					case 3006: showRenameDialog(true); break;//add a countdown
					case 3007: showRenameDialog(false); break;//add a stopwatch
					case 3008: showStartAllDialog(true); break;
					case 3009: showStartAllDialog(false); break;
				}
			}
		};
		startStopButton.setId(3001);
		startStopButton.setOnClickListener(genericButtonSetListener);
		resetButton.setId(3002);
		resetButton.setOnClickListener(genericButtonSetListener);
		setTimeButton.setId(3003);
		setTimeButton.setOnClickListener(genericButtonSetListener);		
		markStButton.setId(3004);
		markStButton.setOnClickListener(genericButtonSetListener);
		markScButton.setId(3005);
		markScButton.setOnClickListener(genericButtonSetListener);
		
		// Stopwatches
		addPmButton = findViewById(R.id.btnAddPM);
		addPmButton.setPadding(9, 0, 9, 0);
		addPmButton.setWidth(screenWidth / 3);
		addPmButton.setText(getString(R.string.btAdd) + " " + getString(R.string.stopWatch));
		tab3Scroll = findViewById(R.id.tab3_root);
		tab3Items = new LinearLayout(this);
		tab3Items.setOrientation(LinearLayout.VERTICAL);
		tab3Scroll.addView(tab3Items);
		// Init the banner ad layout holder for later use
		tab3Layout = new LinearLayout(this);
		// The ad holder is added first, so ads sit above all list rows.
		tab3Items.addView(tab3Layout);
				
		addPmButton.setId(3007);
		addPmButton.setOnClickListener(genericButtonSetListener);		
		addPmButton.setBackgroundResource(R.drawable.shap_rect_round_g);
		
		//button Start/ Stop All
		stallButton = findViewById(R.id.btnSTALL);
		stallButton.setPadding(9, 0, 9, 0);
		stallButton.setWidth(screenWidth / 3);
		stallButton.setId(3008);
		stallButton.setOnClickListener(genericButtonSetListener);
		stallButton.setBackgroundResource(R.drawable.shap_rect_round_g);
		spallButton = findViewById(R.id.btnSPALL);
		spallButton.setPadding(9, 0, 9, 0);
		spallButton.setWidth(screenWidth / 3);
		spallButton.setId(3009);
		spallButton.setOnClickListener(genericButtonSetListener);		
		spallButton.setBackgroundResource(R.drawable.shap_rect_round_g);
		
		// Countdowns
		addCdButton = findViewById(R.id.btnAddCD);
		addCdButton.setPadding(5, 0, 5, 0);		
		addCdButton.setText(getString(R.string.btAdd) + " " + getString(R.string.hourglass));
		tab2Scroll = findViewById(R.id.tab2_root);
		tab2Items = new LinearLayout(this);
		tab2Items.setOrientation(LinearLayout.VERTICAL);
		tab2Scroll.addView(tab2Items);
		// Init the banner ad layout holder for later use
		tab2Layout = new LinearLayout(this);
		tab2Items.addView(tab2Layout);
		addCdButton.setId(3006);
		addCdButton.setOnClickListener(genericButtonSetListener);	
		addCdButton.setBackgroundResource(R.drawable.shap_rect_round_g);
		
		// GPS clock view (4th tab)
		tab4Layout = findViewById(R.id.tab4);		
		// Inflated without a parent, then added to the fourth tab.
		gpsClock = (LinearLayout)getLayoutInflater().inflate(R.layout.gps_clock, null);
		gpsTime = gpsClock.findViewById(R.id.gps_time);
		gpsDelta = gpsClock.findViewById(R.id.gps_delta);
		gpsTimeT = gpsClock.findViewById(R.id.gps_time_t);
		gpsDeltaT = gpsClock.findViewById(R.id.gps_delta_t);
		gpsDeltaU = gpsClock.findViewById(R.id.gps_delta_u);
		tab4Layout.addView(gpsClock);
		
		// settings page listener
		View.OnClickListener genericItemListener = new View.OnClickListener(){
			public void onClick(View v){
				switch (v.getId()){
					case 2000: openAccount(); break;
					case 2001: openBackup(); break;
					case 2002: showSoundDialog(); break;
					case 2003: openLanguageSetting(); break;
					case 2004:showGridDialog(); break;
					case 2005:showNightCheckDialog(); break;
					case 2006:showColorDialog(7, 0); break; // background color
					case 2007:showColorDialog(8, 0); break; // text color
					case 2008:// manual(tutorial)
						Intent docsDialogIntent = new Intent(getApplicationContext(), Tutorial.class);
						docsDialogIntent.putExtra("strLang", langCode);
						docsDialogIntent.putExtra("intpxOfDIP", dip);
						docsDialogIntent.putExtra("SW1", screenWidth);
						startActivity(docsDialogIntent); break;
					case 2009: // share
						try{
							Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.shareWith) + "\n\n\n" + "http://www.apps.example/mobileApps/iTimer.html");				
							startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
						} catch (Exception e) {}
					break;
					case 2010: showInfoDialog(); break;
				}
			}
		};
		
		// code-built setting page
		settingsLayout = findViewById(R.id.content);
		ScrollView settingScroller = new ScrollView(this);
		LinearLayout parentLayout = new LinearLayout(this);
		parentLayout.setOrientation(LinearLayout.VERTICAL);
		settingsLayout.addView(settingScroller);
		settingScroller.addView(parentLayout);
		
		for (int i = 0; i < 11; i++){
			settingButtons[i] = new Button(this);
			// Ids 2000 to 2010 match the cases of the settings listener.
			settingButtons[i].setId(2000 + i);
			settingButtons[i].setTextSize(20);
			settingButtons[i].setOnClickListener(genericItemListener);
		}		
		
		settingButtons[0].setText(getString(R.string.acct));
		settingButtons[1].setText(getString(R.string.CBackup));
		settingButtons[2].setText(getString(R.string.notiMethod));
		settingButtons[3].setText(getString(R.string.LLang));
		settingButtons[4].setText(getString(R.string.grid));
		settingButtons[5].setText(getString(R.string.nightm));
		settingButtons[6].setText(getString(R.string.changeColor));
		settingButtons[7].setText(getString(R.string.changeColorT));
		settingButtons[8].setText(getString(R.string.manual));
		settingButtons[9].setText(getString(R.string.share));
		settingButtons[10].setText(getString(R.string.About));
		String versionName = "";
		try {versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;}
	    catch (PackageManager.NameNotFoundException e) {}

		// fill them into the layout
		TextView header = new TextView(this); header.setText(getString(R.string.Setting)); header.setTextSize(30);
		View headerLine = new View(this); headerLine.setBackgroundColor(Color.BLACK);
		
		parentLayout.addView(header);
		parentLayout.addView(headerLine, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		parentLayout.addView(settingButtons[0]);
		parentLayout.addView(settingButtons[1]);		
		parentLayout.addView(settingButtons[2]);
		parentLayout.addView(settingButtons[3]);
		parentLayout.addView(settingButtons[4]);
		parentLayout.addView(settingButtons[5]);
		parentLayout.addView(settingButtons[6]);
		parentLayout.addView(settingButtons[7]);
		parentLayout.addView(settingButtons[8]);
		parentLayout.addView(settingButtons[9]);
		parentLayout.addView(settingButtons[10]);

		// get the Text-to-Speech service
		tts = new TextToSpeech(this, new TextToSpeech.OnInitListener(){
            @Override
            public void onInit(int status){
            }
        });
				
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);		
		
		// run inner unit
		restoreState();
		// Dialog margins are set after restore; button rows get 12 dp above and 3 dp below.
		textParams.setMargins(dip * 8, 0, dip * 8, 0);
		buttonParams.setMargins(dip * 8, dip * 12, dip * 8, dip * 3);		
		
		// A "numberUser" value marks legacy storage; savePrefs' clear later removes it, so
		// migration and the color reset happen once.
		if (prefs.getInt("numberUser", -1) > -1){
			migrateHistory();
			resetItemColors();
		}
		
		applyTextSizes();
		prefs = null; // finished use		
		gestureDetector = new GestureDetector(this); // gestures
		
		// countdown notification respond part
		boolean openCD = getIntent().getBooleanExtra("CD", false); // launched from a countdown alarm
		// Opened from a countdown notification: almItem is the item index, which is marked
		// notified before the countdown tab is shown.
		if (openCD){
			alarmItem = getIntent().getStringExtra("almItem"); // the notified item position
			if (alarmItem != null && alarmItem != ""){
				int notifiedIndex = Integer.parseInt(alarmItem);
				countdowns[notifiedIndex].notified = true;
				tabHost.setCurrentTab(1); // show
			}
		}

		// Starts only with a connection; see startServerSync.
		startServerSync();
		
		// dynamically adjust the startText and markStText size with button's width (in px)
		if (startTextSize < 1)
			scrollHandler.postDelayed(new Runnable(){ // delay 500ms to ensure the widths being determined
			        @Override
			        public void run(){
			        	// Runs 500 ms later so the button has a width. fitTextSize sets the sizes
			        	// of the start, mark and reset buttons itself, the second mark button
			        	// copies the first mark size, and the start size ends 2 sp below its
			        	// fitted value; all buttons are taken as equally wide.
			        	int widthVal = startStopButton.getWidth();
			        	if (widthVal > 0){
			        		int orgFontSize = fitTextSize(40, startStopButton, startStopButton.getText().toString(), widthVal);
			        		startTextSize = orgFontSize - 2;
			        		startStopButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, startTextSize);
			        		markTextSize = fitTextSize(orgFontSize, markStButton, markStButton.getText().toString(), widthVal);
			        		markScButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, markTextSize); // reuse of widthVal (same layout_weight)
			        		resetTextSize = fitTextSize(orgFontSize, resetButton, resetButton.getText().toString(), widthVal);
			        	}
			        }
			    }, 500);
		
		// dynamically adjust the counter size with screen orientation and preference
		if (counterSizeV < 1 && (orientation == Configuration.ORIENTATION_PORTRAIT ||
				orientation == Configuration.ORIENTATION_SQUARE))
			sizeHandler.postDelayed(new Runnable(){ // delay 500ms to ensure the widths being determined
		        @Override
		        public void run(){
		        	// Fits the widest expected text "0000:00:00" to the screen width, from 65 sp
		        	// in portrait.
		        	counterSizeV = fitTextSize(65, stopWatchText, "0000:00:00", screenWidth);
		        }
		    }, 500);
		
		if (counterSizeH < 1 && orientation == Configuration.ORIENTATION_LANDSCAPE)
			sizeHandler.postDelayed(new Runnable(){ // delay 500ms to ensure the widths being determined
		        @Override
		        public void run(){
		        	// Landscape starts from 109 sp.
		        	counterSizeH = fitTextSize(109, stopWatchText, "0000:00:00", screenWidth);
		        }
		    }, 500);
			
		}
		
		// Define a listener that responds to location updates
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Registered by requestGpsUpdates; a disabled provider brings up the switch-on dialog, and
		// fixes update the clock only while wantGps is set.
		locationListener = new LocationListener(){
			@Override
			public void onProviderDisabled(String provider) {
				showGpsDialog(2);
			}
			@Override
			public void onLocationChanged(Location location) {
				if (wantGps){
					updateGpsTime(location.getTime());
				}
			}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};

		// Skipped when the tutorial branch has already finished the activity.
		if (launchReminder && !isFinishing()) showNightModeDialog();
	}
	
	@Override
	public void onDestroy(){
		// Releases the web view, GPS, the tick timer, speech, tone and banner resources.
		super.onDestroy();
		if (adWebView != null) adWebView.destroy();
		stopGps();
		if (refreshTimer != null){
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}
		if (tts != null) tts.shutdown(); // for Text-to-speech
        if (toneGenerator != null) toneGenerator.release();
		if (adViewTab2 != null) adViewTab2.destroy();
		if (adViewTab3 != null) adViewTab3.destroy();
	}
	
	@Override
	public boolean onDown(MotionEvent ev){
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
		//detect swipe to switch tabs	
		int tabIndex = tabHost.getCurrentTab();
		// E.g. on tab 1 a fling at -800 px/s across 400 px with 50 px vertical goes to tab 2;
		// horizontal speed must beat vertical, the x travel must exceed the y travel by 100 px,
		// and tabs clamp at 0 and 3.
		float xDiff = Math.abs(e1.getX() - e2.getX()); // diff on x value.
		float yDiff = Math.abs(e1.getY() - e2.getY()); // diff on y value.
		//if xDiff is greater than yDiff
		if (Math.abs(velocityY) < Math.abs(velocityX) && xDiff - yDiff > 100)
		{  
			//if fling left
			if(velocityX < -300.0f)
			{
				//go to next tab. Make sure the right-most tab can't be scrolled to the right
				if (tabIndex == 3) tabHost.setCurrentTab(3);
				else tabHost.setCurrentTab(tabIndex + 1);
                
			}
			//if fling right
			else if(velocityX > 300.0f)
			{
				//go to previous tab. Make sure the first tab can't be scrolled to the left
				if (tabIndex == 0) tabHost.setCurrentTab(0);
				else tabHost.setCurrentTab(tabIndex - 1);
				
			}
		}		
		//hide or show the tab bar on the stopwatch and settings pages
		if ((tabIndex ==0 || tabIndex == 3) && Math.abs(velocityX) < Math.abs(velocityY)){ // only for vertical flings
			// On tabs 0 and 3 a vertical fling faster than 200 px/s hides the tab bar upward or
			// shows it downward.
			if (velocityY < -200.0f) {if (tabHost.getTabWidget().isShown()) slideUp(tabHost.getTabWidget());}
			else if (velocityY > 200.0f) {if (!tabHost.getTabWidget().isShown()) {tabHost.getTabWidget().setVisibility(View.VISIBLE); slideDown(tabHost.getTabWidget());}}
		}
		// false leaves the event unconsumed.
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back without key repeat asks to quit while showExitConfirm is set; OK saves, then either
		// finishes or, at launch count 3 or a multiple of 5, shows the rating dialog once, which
		// finishes the activity itself. Other keys get the default handling.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		if((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) 
		{
			if (showExitConfirm){
			View.OnClickListener exitClick = new View.OnClickListener(){
				public void onClick(View v){
					dialog.dismiss();
					switch (v.getId()){
						case 0:
							savePrefs();
							if (showExitConfirm && (exitCount == 3 || exitCount % 5 == 0)){showExitConfirm = false; showRateDialog();}
							else finish();
							break;
					}
				}
			};	
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(Color.WHITE);
			layout.setPadding(0, 20, 0, 20);
			TextView warningText = new TextView(this);
			warningText.setTextSize(AppConstants.dialogTextSize);
			warningText.setText(getString(R.string.quitConfirm));
			Button[] confirmButtons = new Button[2];
			for (int i = 0; i < 2; i++){
				confirmButtons[i] = new Button(this);
				confirmButtons[i].setBackgroundResource(R.drawable.shap_btn_rect_b);
				confirmButtons[i].setTextSize(20);
				confirmButtons[i].setId(i);
				confirmButtons[i].setOnClickListener(exitClick);
			}
			confirmButtons[0].setText(getString(R.string.btOk));
			confirmButtons[1].setText(getString(R.string.btCancel));
			layout.addView(warningText, textParams);
			layout.addView(confirmButtons[0], buttonParams);
			layout.addView(confirmButtons[1], buttonParams);
			dialog.setView(layout, 0, 0, 0, 0); 
			dialog.show();
			}
			else finish();
			// Back is consumed in both branches.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onLongPress(MotionEvent arg0){}
	
	@Override
	public void onPause() {
		// Stops ticking and GPS, hands running count-downs to AlarmManager, pauses ads and saves
		// everything; onResume undoes each step.
		super.onPause();
		stopGps();
		if (refreshTimer != null){
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}
		scheduleAlarms();
		if (adViewTab2 != null) adViewTab2.pause();
		if (adViewTab3 != null) adViewTab3.pause();
		savePrefs();
	}
	
	// request GPS resource, start reading the clock after acquiring granted
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) requestGpsUpdates();                
                else {
                    // Permission denied; point to the app settings if the system won't ask again
					boolean calledBefore = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                    // If the system would still show a rationale nothing more happens; otherwise
                    // the user is pointed to app settings.
                    if (!calledBefore) showLocationDeniedDialog();
                }
                return;
            }
        }
    }

	@Override
	public void onResume() {
        super.onResume();
        // Catch-up, e.g. 12340 ms since the last tick adds 12 s now and waits 660 ms, so ticks
        // keep their old sub-second phase and no second is counted twice.
        long delay = 0;
        // 0 means no tick has happened yet, neither in this run nor in saved state.
        if (lastActiveTime > 0){ // i.e. not calling for very first time
			resumeTime = System.currentTimeMillis(); // real time
			int diff = (int)(resumeTime - lastActiveTime);
			int secondsBack = diff / 1000;
			delay = 1000 - diff % 1000;
			advanceTime(secondsBack);
		}        
        // GPS clock part
		if (wantGps) checkLocationPermission();       
        if (refreshTimer == null){ // avoid creating a new one if not needed
			refreshTimer = new Timer();
			refreshTimer.schedule(new TimerTask()
			{
				@Override
				public void run() {handler.post(tickRunnable);}
			},
				delay,    // initial
				1000);  // every second
        }
		// The main alarm and all countdown alarms are cancelled while the app is in front, since
		// the tick loop handles them; onPause sets them again.
		alarmManager.cancel(alarmIntent); // destroy alarm intent when resume
		// the countdown alarms too; scheduleAlarms sets them again for the running ones on pause
		Intent countdownIntent = new Intent(this, BCHandler.class);
		countdownIntent.setAction("com.jalrino.itimer.wakeupNotification");
		// Cancelling matches on request code and an equal intent, so this rebuilds the action and
		// target used by scheduleAlarms for codes 1 to 10.
		for (byte i = 0; i < maxCountdowns; i++)
			alarmManager.cancel(PendingIntent.getBroadcast(getApplicationContext(), i + 1, countdownIntent,
					PendingIntent.FLAG_UPDATE_CURRENT));
		if (adViewTab2 != null) adViewTab2.resume();
		if (adViewTab3 != null) adViewTab3.resume();
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {return false;}
	@Override
	public void onShowPress(MotionEvent arg0){}
	@Override
	public boolean onSingleTapUp(MotionEvent arg0){return false;}
	
	// define slide down for tab host
	public void slideDown(View view){
		// Load the animation
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.sd);
        // Plays the slide-down animation from its start on the given view.
        if (animation != null)
        {
            animation.reset();
            // Animation view
            if (view != null)
            {
                view.clearAnimation();
                view.startAnimation(animation);
            }
        }
	}
	
	// define slide up for tab host
    public void slideUp(final View view){
    	// Load the animation
    	Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.su);
    	if (animation != null){
    		animation.reset();
    		// Animation view
    		if (view != null){
    			view.clearAnimation();
    			view.startAnimation(animation);
    		}
    	}
    	// hide the view once the animation ends
    	animation.setAnimationListener(new Animation.AnimationListener(){
    		// Hiding waits for the slide to end, so isShown turns false and the next downward
    		// fling can show the bar again.
    		public void onAnimationEnd(Animation animation) {view.setVisibility(View.GONE);}
    		public void onAnimationRepeat(Animation animation) {}
    		public void onAnimationStart(Animation animation) {}
    	});
    }
 }
