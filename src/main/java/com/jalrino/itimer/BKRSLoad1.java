/*
 * Shows record counts for local data, the local backup tables and the cloud backup, and lets the
 * user delete either backup or refresh the cloud backup info. onCreate reads preferences and
 * intent extras, counts rows in the local database and builds the panel. Buttons 100 to 102 lead
 * through a confirm, login or password dialog into deleteBackupTables or runPendingAction. Both
 * run after showProgressView swaps the panel for a spinner, and both report only by setting the
 * shared status field. The spinner's listener polls that field on each repeat to show the outcome,
 * save counts or rebuild the panel; leaving goes to BKRS or CLDAcc and finishes this activity.
 */
package com.jalrino.itimer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BKRSLoad1 extends LocalizedActivity
{
	/**
	 * Rotates the progress icon a full turn about its own centre. The one instance is reused by
	 * every showProgressView call, which resets its timing and replaces its listener.
	 */
	private RotateAnimation spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	private ImageView okIcon, errorIcon, progressIcon;
	TextView statusText;
	ImageButton detailButton;
	
	LinearLayout mainLayout;
	ScrollView scrollView;
	
	LinearLayout.LayoutParams bottomParams, topParams;
	
	SharedPreferences accPrefs, timerPrefs;
	
	boolean refreshed, hasAccount;
	
	/**
	 * fieldSeparator sits between userId and password in encodeAuth. purchaseDate and expiryDate
	 * are display strings loaded from preferences, with "N/A" when there is no cloud backup.
	 */
	String lang, password, serverUrl, lastBackup, purchaseDate, expiryDate, authString, userId, fieldSeparator, sectionSeparator, errorDetail;	
	
	/**
	 * status is 0 while a job is pending and is polled by the spin animation listener; any other
	 * value ends the wait. density multiplies every dip margin and padding into pixels, and is 0
	 * if the extra was absent.
	 */
	int status, density, screenWidth, textSize;
	
	/**
	 * The first six counts describe local data and local backup tables; ccdCount, cpmCount,
	 * cpmProgressCount and cpmNoteCount describe the cloud backup and come from preferences or a
	 * refresh reply.
	 */
	int cdSize = 0, pmSize = 0, fedNnCount = 0, fedCount = 0, cdCount = 0, fedBkCount = 0, fedNnBkCount = 0, fedPbkCount = 0, ccdCount = 0, cpmCount = 0, cpmNoteCount = 0, cpmProgressCount = 0;
	
	/**
	 * Both values are Unix seconds from the server reply; saveCounts multiplies them by 1000
	 * before formatting.
	 */
	long purchaseTime, expireTime;
	
	/**
	 * Builds the credential by Base64-encoding userId, separator and password as UTF-8 with no
	 * line breaks. It returns an empty string only if UTF-8 is unsupported, which runPendingAction
	 * treats as an error.
	 */
	private String encodeAuth(String separator) {
		try {byte[] buf = Base64.encode((userId+separator+password).getBytes("UTF-8"), Base64.NO_WRAP);return new String(buf,"UTF-8");} catch (UnsupportedEncodingException e) {return "";}}
	
	private void loadRecordCounts()
	{
		// cdSize and pmSize come from the timer preferences rather than the database.
		cdSize = timerPrefs.getInt("cd_size", 0);
		pmSize = timerPrefs.getInt("pm_size", 0);
		lastBackup = accPrefs.getString("lbk3233", "N/A");
		
		Cursor cursor = null;
		TimerDbHelper dbHelper = null;
		// Starts as all zeros, so if a query throws, every count after the failing one stays 0.
		// The counts read before it are kept.
		int[] counts = new int[6];
		String[] countQueries = 
			{
			String.format("select count(1) from %s;)", "FEDDK2123"),
			String.format("select count(1) from %s;)", "FEDDK2123NN"),
			String.format("select count(1) from %s;)", "CDDK2123BK"),
			String.format("select count(1) from %s;)", "FEDDK2123BK"),
			String.format("select count(1) from %s;)", "FEDDK2123PBK"),
			String.format("select count(1) from %s;)", "FEDDK2123NNBK")
			};
		try
		{
			dbHelper = new TimerDbHelper(this, "SP3085T.db3", 1);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Runs the six queries in array order, closing the previous cursor before reusing the
			// variable. Each result is the single count column of the first row.
			for (int i = 0; i < 6; i++)
			{
				if(cursor != null)cursor.close();
				cursor = db.rawQuery(countQueries[i], null);
				cursor.moveToFirst();
				counts[i] = cursor.getInt(0);
			}
		}
		catch(Exception e)
		{
			// The error is reported and the method still copies the counts, so the panel shows
			// partial results instead of failing.
			showErrorDialog( getString(R.string.error1), "--E8B1--\n"+e.toString());
		}
		finally
		{
			if(cursor != null)cursor.close();
			if(dbHelper != null)dbHelper.close();
		}
		// Array indexes map to fields in query order: 0 and 1 are the main and NN tables; 2 to 5
		// are the CD, BK, PBK and NNBK backup tables.
		fedCount = counts[0];
		fedNnCount = counts[1];
		cdCount = counts[2];
		fedBkCount = counts[3];
		fedPbkCount = counts[4];
		fedNnBkCount = counts[5];
	} 

	/**
	 * Shows a non-cancelable message with OK and Ignore. OK opens a mail composer whose body is
	 * detail plus device model, language and OS release. Ignore only closes the dialog.
	 */
	private void showErrorDialog(String message, final String detail)
	{	
		new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
			.setPositiveButton(getString(R.string.btOk), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String emailBody = detail+ "--------\n";
				try{
					emailBody += "Phone Model: "+android.os.Build.MODEL+"\n";
					emailBody += "Language: "+getString(R.string.TNLanguage)+"\n";
					emailBody += "Release : "+android.os.Build.VERSION.RELEASE + "\n\n";
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[Err: "+getString(R.string.app_name)+"]");
					sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
					sendIntent.setData(Uri.parse("mailto:support@timerapp.example"));
					sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(sendIntent);
				}catch(Exception e){}
		}}).setNegativeButton(getString(R.string.ignore), null).create().show();}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bkrestore_act1);
		// Resets per-screen state; status 0 means no job result yet.
		errorDetail="";
		status = 0;
		refreshed = false;
		accPrefs = getSharedPreferences("MyTimerAcc", MODE_PRIVATE);
		timerPrefs =  getSharedPreferences("MyTimer", MODE_PRIVATE);	
		
		userId = accPrefs.getString("UNPD1240", "");
		// The stored separators fall back to the key strings themselves when nothing is saved.
		fieldSeparator = accPrefs.getString("fc46Vv", "fc46Vv");
		sectionSeparator = accPrefs.getString("fc4___AA_VGF", "fc4___AA_VGF");
		serverUrl = accPrefs.getString("FEHOIEhhfdfe", "https://timerapp.example");
		
		Intent intent = getIntent();
		// All extras are optional; without them hasAccount stays false, password and lang stay
		// null, and density and screenWidth stay 0.
		Bundle extras = (intent!=null)?intent.getExtras():null;
		if (extras != null)
		{
			hasAccount = extras.getBoolean("denr3233");
			password = extras.getString("UNPD1235");
			density = extras.getInt("intpxOfDIP");
			screenWidth = extras.getInt("SW1");
			lang = extras.getString("strLang");
			if(lang!=null)setLocale(lang);
		}
		
		mainLayout = findViewById(R.id.loMain);
		scrollView = findViewById(R.id.scrollView1);
		
		bottomParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		topParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Left and right margins are 8 dip, with 3 dip below for bottomParams or above for
		// topParams. For example, a density of 3 gives 24 px sides and 9 px bottom.
		bottomParams.setMargins(8*density, 0, 8*density, 3*density);
		topParams.setMargins(8*density, 3*density, 8*density, 0);
		
		ImageView btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				openMainScreen();}});
		
		// Counts must be loaded before buildPanel, which prints them.
		loadRecordCounts();
		
		textSize = 22;
	
		buildPanel();
	}	

	/**
	 * The code "c" is special-cased to Simplified Chinese; any other code is used as a language.
	 * The application context's resources are updated, so later getString calls use the new
	 * locale.
	 */
	private void setLocale(String language)
	{
		Locale locale = new Locale(language);
		if (language.equals("c")) locale = Locale.SIMPLIFIED_CHINESE;
		if (locale != null)
		{
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			Resources resources = getApplicationContext().getResources();
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
	}

	/**
	 * Appends the whole panel to mainLayout without clearing it, so every later caller removes all
	 * views first. It reloads the cloud counts and dates from preferences each time, so values
	 * saved by saveCounts show up on rebuild.
	 */
	private void buildPanel()
	{	
		loadSavedState();
		// Dispatches on the ids 100 to 102 given to actionButtons below. 100 deletes the local
		// backup, 101 the cloud backup, and 102 refreshes cloud info as action 8.
		View.OnClickListener buttonListener = new View.OnClickListener() {
			public void onClick(View v) {
				switch ( v.getId() ) {
					case 100: showDeleteConfirm(true); break;
					case 101: showDeleteConfirm(false); break;
					case 102: verifyThenRun(8); break;
		}}};
	
		LinearLayout countRows[] = new LinearLayout[3];
		TextView countTexts[] = new TextView[6];
		for (int i = 0; i < 3; i++)
		{
			countRows[i] = new LinearLayout(this);
			countRows[i].setOrientation(LinearLayout.HORIZONTAL);
			countRows[i].setPadding(0, 0, 0, 0);
		}
	
		for (int i = 0; i < 6; i++)
		{
			countTexts[i] = new TextView(this);
			countTexts[i].setTextSize(textSize-3);
			countTexts[i].setPadding(10*density, 0, 0, 0);
		}
	
		// Set only by a successful refresh (status 10). The delayed scroll waits 500 ms so the
		// rebuilt views are laid out before scrolling to the cloud section at the bottom.
		if (refreshed)
		{
			Toast.makeText(this, getString(R.string.refresh)+" - OK", Toast.LENGTH_SHORT).show();
			scrollView.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	scrollView.fullScroll(ScrollView.FOCUS_DOWN);
	            }
	        }, 500);
		}
		
		// Label columns take two thirds of the screen, computed in integers. For example, width
		// 1000 gives 1000/3 = 333, then 333*2 = 666 px.
		countTexts[0].setMinWidth(screenWidth / 3 * 2);
		countTexts[2].setMinWidth(screenWidth / 3 * 2);
		countTexts[4].setMinWidth(screenWidth / 3 * 2);
	
		// title
		countTexts[0].setText(getString(R.string.CountDN)+"\n"+ getString(R.string.PMAnalysis)+"\n"+getString(R.string.PMRecord)+"\n"+getString(R.string.PMNote));
		countTexts[2].setText(getString(R.string.CountDN)+"\n"+ getString(R.string.PMAnalysis)+"\n"+getString(R.string.PMRecord)+"\n"+getString(R.string.PMNote));
		countTexts[4].setText(getString(R.string.CountDN)+"\n"+ getString(R.string.PMAnalysis)+"\n"+getString(R.string.PMRecord)+"\n"+getString(R.string.PMNote));
	
		// value
		countTexts[1].setText(cdSize + "\n" + pmSize + "\n" + fedCount + "\n" + fedNnCount);
		countTexts[3].setText(cdCount+ "\n" + fedBkCount + "\n" + fedPbkCount + "\n" + fedNnBkCount);
		countTexts[5].setText(ccdCount + "\n" + cpmCount + "\n" + cpmProgressCount + "\n" + cpmNoteCount);
	
		countRows[0].addView(countTexts[0]);
		countRows[0].addView(countTexts[1]);
		countRows[1].addView(countTexts[2]);
		countRows[1].addView(countTexts[3]);
		countRows[2].addView(countTexts[4]);
		countRows[2].addView(countTexts[5]);
	
		TextView headerTexts[] = new TextView[3];
		View headerLines[] = new View[3];
	
		for (int i = 0; i < 3; i++)
		{
			headerTexts[i] = new TextView(this);
			headerTexts[i].setTextSize(textSize);
			headerTexts[i].setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
			headerLines[i] = new View(this);
			headerLines[i].setBackgroundColor(Color.BLACK);
		}
	
		headerTexts[0].setText(R.string.RecInfo);
		headerTexts[1].setText(R.string.LcBk);
		headerTexts[2].setText(R.string.ClBk);
	
		// Delete BTN
		TextView backupInfoTexts[] = new TextView[2];
		// Buttons 0 and 1 are the two Delete buttons and button 2 is Refresh. Their ids become
		// 100, 101 and 102.
		TextView actionButtons[] = new TextView[3];
		for (int i = 0; i < 3; i++)
		{
			actionButtons[i] = new TextView(this);
			actionButtons[i].setBackgroundResource(R.drawable.shap_btn_rect_g);
			actionButtons[i].setId(100 + i);
			actionButtons[i].setOnClickListener(buttonListener);
			actionButtons[i].setTextSize(textSize-3);
			actionButtons[i].setGravity(Gravity.CENTER);
		}
	
		for (int i = 0; i < 2; i++)
		{
			backupInfoTexts[i] = new TextView(this);
			backupInfoTexts[i].setTextColor(Color.parseColor("#006400"));
			backupInfoTexts[i].setPadding(10*density, 0, 0, 0);
			backupInfoTexts[i].setTextSize(textSize-3);
			actionButtons[i].setText(R.string.delete);
		}
		actionButtons[2].setText(R.string.refresh);
	
		backupInfoTexts[0].setText(getString(R.string.lstBK) + ": " + lastBackup + " ");
		
		// The cloud section shows the saved purchase time as the last backup together with the
		// expiry time.
		final String confirmText = getString(R.string.lstBK) + ": " + purchaseDate + "\n" + getString(R.string.expDate) + ": " + expiryDate;
		backupInfoTexts[1].setText(confirmText);
	
		headerTexts[1].setPadding(5*density, 20*density, 0, 0);
		headerTexts[2].setPadding(5*density, 20*density, 0, 0);
	
		mainLayout.addView(headerTexts[0]);
		// Each header is followed by a 2 px black full-width rule.
		mainLayout.addView(headerLines[0], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		mainLayout.addView(countRows[0]);
	
		mainLayout.addView(headerTexts[1]);
		mainLayout.addView(headerLines[1], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		mainLayout.addView(countRows[1]);
	
		mainLayout.addView(backupInfoTexts[0]);
		mainLayout.addView(actionButtons[0], bottomParams);
	
		mainLayout.addView(headerTexts[2]);
		mainLayout.addView(headerLines[2], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		mainLayout.addView(countRows[2]);
	
		mainLayout.addView(backupInfoTexts[1]);
		mainLayout.addView(actionButtons[1], bottomParams);
		mainLayout.addView(actionButtons[2], bottomParams);
	
		// hide delete buttons 1 & 2 when there is no backup
		if (lastBackup.endsWith("N/A")) actionButtons[0].setVisibility(View.GONE);
		// The checks rely on the "N/A" marker written by deleteBackupTables and saveCounts, and on
		// the preference defaults.
		if (purchaseDate.endsWith("N/A")) actionButtons[1].setVisibility(View.GONE);
	}

	/**
	 * Gates cloud actions: with no account it offers the login dialog and runs nothing. A null or
	 * empty password asks for one first. Otherwise it runs the action at once.
	 */
	private void verifyThenRun( final int action )
	{
		if( !hasAccount ) 
		{
			showLoginDialog();
			return;
		} 
		
		if( password == null || password.equals(""))
			showPasswordDialog( action );
		else
			runPendingAction( action );
	}
	
	private void runPendingAction( final int action )
	{
		// The progress view must exist before the job starts, because its animation listener is
		// the only thing that reads the resulting status.
		showProgressView();
		
		// Clearing status keeps a result from a previous run from ending the new spinner on its
		// first repeat.
		status = 0;
		authString = encodeAuth(fieldSeparator);
		// The -1 is set before the network task, which can overwrite it with its own result.
		if( authString.equals("") ) status = -1;
		
		// 7: delete the cloud backup, 8: refresh the cloud backup info
		if( action == 7 ) startNetworkTask( false );
		else if( action == 8 ) startNetworkTask( true );
	}

	private void showPasswordDialog( final int action )
	{
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		LinearLayout.LayoutParams bottomParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		bottomParams2.setMargins(15*density, 0, 15*density, 5*density);
	
		TextView textViewPWD = new TextView(this);
		textViewPWD.setText(getString(R.string.enterPWD));
		textViewPWD.setTextSize(20);
		textViewPWD.setPadding(15*density, 20*density, 15*density, 0);
	
		final EditText editPWD = new EditText(this);
		editPWD.setTextSize(20);
		editPWD.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
	
		Button btnOk = new Button(this);
		btnOk.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOk.setTextSize(20);
		btnOk.setText(getString(R.string.btOk));
		btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { password = editPWD.getText().toString();
					runPendingAction(action); dialog.dismiss();
		}});
	
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(0, 0, 0, 20*density);
	
		layout.addView(textViewPWD);
		layout.addView(editPWD, bottomParams2);
		layout.addView(btnOk, bottomParams2);
	
		dialog.setView(layout, 0, 0, 0, 0);
		dialog.show();
	}
	
	/**
	 * Asks for confirmation before deleting the local backup tables (local true) or the cloud
	 * backup (local false). The cloud path still goes through the account and password checks in
	 * verifyThenRun.
	 */
	private void showDeleteConfirm(final boolean local)
	{
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
	
		LinearLayout.LayoutParams topParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		topParams2.setMargins(15*density, 20*density, 15*density, 25*density);
		LinearLayout.LayoutParams topParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		topParams3.setMargins(15*density, 20*density, 15*density, 0);
	
		TextView messageText = new TextView(this);
		messageText.setText(getString(R.string.confirmDelbk));
		messageText.setTextSize(20);
	
		Button btnOk = new Button(this);
		btnOk.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOk.setTextSize(20);
		btnOk.setText(getString(R.string.btOk));
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if( local )
				{	
					// deleteBackupTables runs on the UI thread and sets status before the first
					// animation repeat, so the result appears after the first 750 ms turn.
					showProgressView();
					deleteBackupTables();
				}
				else
				{	
					verifyThenRun(7);
				}
				dialog.dismiss();
		}});
	
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.addView(messageText, topParams3);
		layout.addView(btnOk, topParams2);
		dialog.setView(layout, 0, 0, 0, 0);
		dialog.show();
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first press of Back navigates; repeats from a held key go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{
			openMainScreen();
			return true;
		}					
		return super.onKeyDown(keyCode, event);
	}	
	
	/**
	 * Returns to BKRS with the language, password, account flag and density. It finishes this
	 * activity so Back from there does not return here.
	 */
	private void openMainScreen()
	{
		Intent intent = new Intent(getApplicationContext(), BKRS.class);
		intent.putExtra("strLang", lang);
		intent.putExtra("UNPD1235", password);
		intent.putExtra("denr3233", hasAccount);
		intent.putExtra("intpxOfDIP", density);
		startActivity(intent); 
		finish();
	}
	
	private void openAccountScreen()
	{
		Intent accountIntent = new Intent(getApplicationContext(), CLDAcc.class);
		accountIntent.putExtra("strLang", lang);
		accountIntent.putExtra("intpxOfDIP", density);
		startActivity(accountIntent); 
		finish();
	}
	
	/**
	 * Saves the cloud backup summary to the account preferences for buildPanel to read. true
	 * stores "N/A" dates and zero counts after a cloud delete. false stores the counts from the
	 * last refresh, with formatted dates only if any count is non-zero. commit writes
	 * synchronously, before the panel is rebuilt.
	 */
	@SuppressLint("SimpleDateFormat")
	private void saveCounts(boolean countsAreCleared)
	{
		SharedPreferences.Editor prefEditor = accPrefs.edit();
		
		if( countsAreCleared )
		{	
			prefEditor.putString("cbudat3233", "N/A");
			prefEditor.putString("cexdt3233", "N/A");
			prefEditor.putInt("intCCDCount", 0);
			prefEditor.putInt("intCPMCount", 0);
			prefEditor.putInt("intCPMProgressCount", 0);
			prefEditor.putInt("intCPMNoteCount", 0);
		}
		else
		{	
			if(ccdCount + cpmCount  + cpmProgressCount + cpmNoteCount == 0)
			{	
				prefEditor.putString("cbudat3233", "N/A");			
				prefEditor.putString("cexdt3233", "N/A");
			}
			else
			{	
				Calendar calendar = Calendar.getInstance();
				// Server times are in seconds and Calendar expects milliseconds. For example,
				// 86400 becomes 86,400,000 ms.
				calendar.setTimeInMillis(purchaseTime * 1000);
				
				prefEditor.putString("cbudat3233", new SimpleDateFormat("MMM dd  yyyy, HH:mm").format(calendar.getTime()));				
				calendar.setTimeInMillis(expireTime * 1000);
				prefEditor.putString("cexdt3233", new SimpleDateFormat("MMM dd  yyyy, HH:mm").format(calendar.getTime()));
			}
			prefEditor.putInt("intCCDCount", ccdCount);
			prefEditor.putInt("intCPMCount", cpmCount);
			prefEditor.putInt("intCPMProgressCount", cpmProgressCount);
			prefEditor.putInt("intCPMNoteCount", cpmNoteCount);
		}
		prefEditor.commit();
	}

	/**
	 * Restores the cloud counts and dates that saveCounts last stored; missing keys give 0 and
	 * "N/A".
	 */
	private void loadSavedState()
	{
		ccdCount = accPrefs.getInt("intCCDCount", 0);
		cpmCount = accPrefs.getInt("intCPMCount", 0);
		cpmProgressCount = accPrefs.getInt("intCPMProgressCount", 0);
		cpmNoteCount = accPrefs.getInt("intCPMNoteCount", 0);
		purchaseDate = accPrefs.getString("cbudat3233", "N/A");
		expiryDate = accPrefs.getString("cexdt3233", "N/A");
	}
	
	/**
	 * Shown when there is no account: OK dismisses the dialog and moves to CLDAcc, finishing this
	 * screen.
	 */
	private void showLoginDialog()
	{
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
	
		LinearLayout.LayoutParams bottomParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams topParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		bottomParams2.setMargins(15*density, 15*density, 15*density, 5*density);
		topParams2.setMargins(15*density, 0, 15*density, 0);
	
		TextView titleText = new TextView(this);
		titleText.setTextColor(Color.BLACK);
		titleText.setTextSize(textSize);
		titleText.setText(getString(R.string.ClBk));
		
		TextView promptText = new TextView(this);
		promptText.setTextColor(Color.BLACK);
		promptText.setTextSize(textSize-4);
		promptText.setText(getString(R.string.askLogin));

		Button btnOk = new Button(this);
		btnOk.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOk.setTextSize(20);
		btnOk.setText(getString(R.string.btOk));
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				dialog.dismiss();
				openAccountScreen();
		}});
	
		// This local variable hides the field of the same name, so these views go only into the
		// dialog and not into the panel.
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(Color.WHITE);
		mainLayout.setPadding(0,20*density,0,20*density);
		
		mainLayout.addView(titleText, topParams2);
		mainLayout.addView(promptText, bottomParams2);
		
		mainLayout.addView(btnOk, bottomParams2);
		dialog.setView(mainLayout, 0, 0, 0, 0);
		dialog.show();
	}
	
	/**
	 * Replaces the panel with a frame that stacks the spinner, OK and error icons, the status text
	 * and a detail button in the bottom-right corner. Only the spinner is visible at first.
	 */
	private void showProgressView()
	{
		mainLayout.removeAllViews();
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		FrameLayout frameWidget = new FrameLayout(this);
	   	frameWidget.setLayoutParams(layoutParams);
	   	
		progressIcon = new ImageView(this);
		progressIcon.setImageResource(R.drawable.progress);
		progressIcon.setScaleType(ImageView.ScaleType.CENTER);
		
		okIcon = new ImageView(this);
		okIcon.setImageResource(R.drawable.confirm_ok);
		okIcon.setScaleType(ImageView.ScaleType.CENTER);
		okIcon.setVisibility(View.GONE);
		
		errorIcon = new ImageView(this);
		errorIcon.setImageResource(R.drawable.orange_err);
		errorIcon.setScaleType(ImageView.ScaleType.CENTER);
		errorIcon.setVisibility(View.GONE);
		
		statusText = new TextView(this);
		statusText.setTextSize(25);
		
		detailButton = new ImageButton(this);
		detailButton.setBackgroundResource(R.drawable.shap_btn_rect_g);
		detailButton.setImageResource(R.drawable.detail);
		detailButton.setVisibility(View.GONE);
		// The detail button returns from the result view to a freshly built panel.
		detailButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { mainLayout.removeAllViews();buildPanel();
		}});
		FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		
		frameWidget.addView(progressIcon);
		frameWidget.addView(okIcon);
		frameWidget.addView(errorIcon);
		frameWidget.addView(statusText);		
		frameWidget.addView(detailButton, buttonLayoutParams);
		
		mainLayout.addView(frameWidget);
		
		spinAnimation.setDuration(750);
		// 27 repeats of 750 ms give 28 turns, about 21 s. Status is checked only on the 27
		// repeats, the last about 20.25 s after start; a later result is never shown.
		spinAnimation.setRepeatCount(27);
		spinAnimation.setInterpolator(new AccelerateInterpolator(0.5f));
		spinAnimation.setFillEnabled(true);
		spinAnimation.setFillAfter(true);		
		progressIcon.startAnimation(spinAnimation);	
		
		// the status set by the worker is polled on every animation repeat
		spinAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {}
			
			@Override
			public void onAnimationRepeat(Animation anim) {
				if( status != 0  )
					switch( status )
					{	
						case -1:
						case -2:
						case -8:
							progressIcon.clearAnimation();
							progressIcon.setVisibility(View.GONE);
							errorIcon.setVisibility(View.VISIBLE);
							statusText.setText(getString(R.string.error));
							break;
						case -4:
							progressIcon.clearAnimation();
							progressIcon.setVisibility(View.GONE);
							errorIcon.setVisibility(View.VISIBLE);
							statusText.setVisibility(View.VISIBLE);
							statusText.setText(getString(R.string.lgfail));
							// Clearing the password makes the next cloud action ask for it again
							// through showPasswordDialog.
							password = null;
							break;
						case -6:
							progressIcon.clearAnimation();
							progressIcon.setVisibility(View.GONE);
							errorIcon.setVisibility(View.VISIBLE);
							statusText.setVisibility(View.VISIBLE);
							statusText.setText(getString(R.string.accDisableTemp));
							password = null;
							break;
						// Status 1 is set only by deleteBackupTables for the local delete.
						case 1:
							progressIcon.clearAnimation();
							progressIcon.setVisibility(View.GONE);
							okIcon.setVisibility(View.VISIBLE);
							statusText.setText(getString(R.string.delBKConf));
							break;
						// Status 2 is the cloud delete success code from the server; the stored
						// cloud summary is reset to empty.
						case 2:
							progressIcon.clearAnimation();
							progressIcon.setVisibility(View.GONE);
							okIcon.setVisibility(View.VISIBLE);
							statusText.setText(getString(R.string.delBKConf));
							detailButton.setVisibility(View.VISIBLE);
							saveCounts(true);													
							break;
						// Status 10 is the refresh success code. The counts and times parsed by
						// the worker are stored, and the panel is rebuilt with a toast and scroll.
						case 10:
							progressIcon.clearAnimation();
							saveCounts(false);
							refreshed = true;
							mainLayout.removeAllViews();
							buildPanel();
							break;
						// Unknown codes leave the spinner running until its repeats run out, with
						// no message.
						default:
							break;		
				}
			}
			@Override
			public void onAnimationEnd(Animation anim) {}
		});
	}

	/**
	 * Empties the four local backup tables in one transaction, so either all are cleared or, on an
	 * exception, endTransaction rolls all of them back. status becomes 1 or -2, and the preference
	 * is reset to "N/A" only on success.
	 */
	private void deleteBackupTables()
	{
		SharedPreferences.Editor prefEditor = accPrefs.edit();
		TimerDbHelper dbHelper = null;
		SQLiteDatabase db = null;
		try
		{	
			dbHelper = new TimerDbHelper(this, "SP3085T.db3", 1);
			db = dbHelper.getReadableDatabase();
			db.beginTransaction();
			db.execSQL("DELETE FROM FEDDK2123BK;");
			db.execSQL("DELETE FROM FEDDK2123PBK;");
			db.execSQL("DELETE FROM FEDDK2123NNBK;");
			db.execSQL("DELETE FROM CDDK2123BK;");
			db.setTransactionSuccessful();
			status = 1;			
			prefEditor.putString("lbk3233", "N/A");
			prefEditor.commit();
		}
		catch (Exception e) 
		{
			status = -2;
			errorDetail = "--E7B--\n"+e.toString();
		}
		finally
		{
			// endTransaction commits only because setTransactionSuccessful was reached. An
			// exception skips that call, so the deletes roll back.
			if(db != null)db.endTransaction();
			if (dbHelper != null) dbHelper.close();
		}
	}
	
	/**
	 * Posts the request off the UI thread. isRestore true is used for the refresh (action 8) and
	 * false for the cloud delete (action 7). With no network it shows a toast and sets -1 at once,
	 * which the spinner reports on its first repeat.
	 */
	private void startNetworkTask(final boolean isRestore)
	{
		if(!DeviceUtils.isNetworkConnected(this))
		{
			Toast.makeText(this, getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
			status = -1;
			return;
		}
		
		new Thread()
		{
			HttpURLConnection connection;
			
			@Override
			public void run() 
			{
				try 
				{
					URL url = new URL(serverUrl + (isRestore?"/mobileApps/iTimerApp/rsN.php":"/mobileApps/iTimerApp/bkN.php"));
					connection = (HttpURLConnection) url.openConnection();
					// Connect and read each time out after 6 s, raising an exception that the
					// catch turns into status -1.
					connection.setConnectTimeout(6000);
					connection.setReadTimeout(6000);
					connection.setDoOutput(true);
					connection.setRequestProperty("connection", "close");
					OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
					// The refresh sends form fields with the credential as id1; the delete sends
					// "7" followed directly by the credential.
					String postInfo = isRestore ?"id1=" + authString + "&id2=8&id3=0&id4=0":"7"+authString;
					writer.write(postInfo);					
					writer.flush();
					writer.close();
					
					String resultLine, countsLine;
					final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					// The reply is read as two lines: a numeric status code, then for a refresh a
					// dash-separated counts line.
					resultLine = reader.readLine();
					countsLine = reader.readLine();									
					reader.close();
					
					// Results are posted to the handler rather than written here, so status and
					// the counts change on the UI thread where the animation listener reads them.
					handler.post(new Runnable() {
						@Override
						public void run() {							
							try {
								// Empty or missing first line means -1; a non-numeric one throws
								// and also ends as -1.
								if (resultLine == null || resultLine.equals("")) status = -1;
								else {
									status = Integer.parseInt(resultLine);
									if (status == 10 && countsLine != null) {
										// Expects exactly six fields: four counts, then purchase
										// and expiry seconds. For example, "3-5-2-1-100-200" sets
										// ccdCount 3, cpmCount 5, cpmProgressCount 2, cpmNoteCount
										// 1, purchaseTime 100 and expireTime 200. Any other field
										// count gives -1.
										String[] fields = countsLine.split("-");									
										if (fields.length == 6)  {
											ccdCount = Integer.parseInt(fields[0]);
											cpmCount = Integer.parseInt(fields[1]);
											cpmProgressCount = Integer.parseInt(fields[2]);
											cpmNoteCount = Integer.parseInt(fields[3]);
											purchaseTime = Long.parseLong(fields[4]);
											expireTime = Long.parseLong(fields[5]);
										} else status = -1;
									}
								}
							}
							catch(Exception e){
								status = -1;
							}						
						}
					});						
				} 
				catch(Exception e)
				{
					// Any failure in connecting, writing or reading is reported through the same
					// handler as status -1.
					try
					{
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								status = -1;
							}
							catch(Exception e){
							}						
						}
					});
					}catch(Exception e1){
					}
				}
				finally
				{
					// The connection is always released, whether the request succeeded or failed.
					if(connection != null)
					{
						connection.disconnect();
						connection = null;
					}
				}
			}				
			// This initializer runs when the anonymous Thread is constructed on the calling UI
			// thread, so the handler is bound to that thread's looper and posts run there.
			public final Handler handler = new Handler();
		}.start();
	}
}
