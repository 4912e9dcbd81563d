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
	private RotateAnimation spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	private ImageView okIcon, errorIcon, progressIcon;
	TextView statusText;
	ImageButton detailButton;
	
	LinearLayout mainLayout;
	ScrollView scrollView;
	
	LinearLayout.LayoutParams bottomParams, topParams;
	
	SharedPreferences accPrefs, timerPrefs;
	
	boolean refreshed, hasAccount;
	
	String lang, password, serverUrl, lastBackup, purchaseDate, expiryDate, userId, keyPrefix, encodedUserId, keySuffix, errorDetail;	
	
	int status, density, screenWidth, textSize;
	
	int cdSize = 0, pmSize = 0, fedNnCount = 0, fedCount = 0, cdCount = 0, fedBkCount = 0, fedNnBkCount = 0, fedPbkCount = 0, ccdCount = 0, cpmCount = 0, cpmNoteCount = 0, cpmProgressCount = 0;
	
	long purchaseTime, expireTime;
	
	private String decodeString(String par1) {
		try {byte[] buf = Base64.encode((keyPrefix+par1+password).getBytes("UTF-8"), Base64.NO_WRAP);return new String(buf,"UTF-8");} catch (UnsupportedEncodingException e) {return "";}}
	
	private void loadRecordCounts()
	{
		cdSize = timerPrefs.getInt("cd_size", 0);
		pmSize = timerPrefs.getInt("pm_size", 0);
		lastBackup = accPrefs.getString("lbk3233", "N/A");
		
		Cursor cursor = null;
		TimerDbHelper DBHelper = null;
		int[] tempRes = new int[6];
		String[] tempQuery = 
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
			DBHelper = new TimerDbHelper(this, "SP3085T.db3", 1);
			SQLiteDatabase dbObject = DBHelper.getReadableDatabase();
			for (int i = 0; i < 6; i++)
			{
				if(cursor != null)cursor.close();
				cursor = dbObject.rawQuery(tempQuery[i], null);
				cursor.moveToFirst();
				tempRes[i] = cursor.getInt(0);
			}
		}
		catch(Exception e)
		{
			showErrorDialog( getString(R.string.error1), "--E8B1--\n"+e.toString());
		}
		finally
		{
			if(cursor != null)cursor.close();
			if(DBHelper != null)DBHelper.close();
		}
		fedCount = tempRes[0];
		fedNnCount = tempRes[1];
		cdCount = tempRes[2];
		fedBkCount = tempRes[3];
		fedPbkCount = tempRes[4];
		fedNnBkCount = tempRes[5];
	} 

	private void showErrorDialog(String par1, final String par2)
	{	
		new AlertDialog.Builder(this).setMessage(par1).setCancelable(false)
			.setPositiveButton(getString(R.string.btOk), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String emailBody = par2+ "--------\n";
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
		errorDetail="";
		status = 0;
		refreshed = false;
		accPrefs = getSharedPreferences("MyTimerAcc", MODE_PRIVATE);
		timerPrefs =  getSharedPreferences("MyTimer", MODE_PRIVATE);	
		
		keyPrefix = accPrefs.getString("UNPD1240", "");
		encodedUserId = accPrefs.getString("fc46Vv", "fc46Vv");
		keySuffix = accPrefs.getString("fc4___AA_VGF", "fc4___AA_VGF");
		serverUrl = accPrefs.getString("FEHOIEhhfdfe", "https://timerapp.example");
		
		Intent incomeIntent = getIntent();
		Bundle bundleIncome = (incomeIntent!=null)?incomeIntent.getExtras():null;
		if (bundleIncome != null)
		{
			hasAccount = bundleIncome.getBoolean("denr3233");
			password = bundleIncome.getString("UNPD1235");
			density = bundleIncome.getInt("intpxOfDIP");
			screenWidth = bundleIncome.getInt("SW1");
			lang = bundleIncome.getString("strLang");
			if(lang!=null)setLocale(lang);
		}
		
		mainLayout = findViewById(R.id.loMain);
		scrollView = findViewById(R.id.scrollView1);
		
		bottomParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		topParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		bottomParams.setMargins(8*density, 0, 8*density, 3*density);
		topParams.setMargins(8*density, 3*density, 8*density, 0);
		
		ImageView btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				openMainScreen();}});
		
		loadRecordCounts();
		
		textSize = 22;
	
		buildPanel();
	}	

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

	private void buildPanel()
	{	
		loadSavedState();
		View.OnClickListener mlsnr = new View.OnClickListener() {
			public void onClick(View v) {
				switch ( v.getId() ) {
					case 100: showDeleteConfirm(true); break;
					case 101: showDeleteConfirm(false); break;
					case 102: verifyThenRun(8); break;
		}}};
	
		LinearLayout linearLayoutA[] = new LinearLayout[3];
		TextView t1[] = new TextView[6];
		for (int i = 0; i < 3; i++)
		{
			linearLayoutA[i] = new LinearLayout(this);
			linearLayoutA[i].setOrientation(LinearLayout.HORIZONTAL);
			linearLayoutA[i].setPadding(0, 0, 0, 0);
		}
	
		for (int i = 0; i < 6; i++)
		{
			t1[i] = new TextView(this);
			t1[i].setTextSize(textSize-3);
			t1[i].setPadding(10*density, 0, 0, 0);
		}
	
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
		
		t1[0].setMinWidth(screenWidth / 3 * 2);
		t1[2].setMinWidth(screenWidth / 3 * 2);
		t1[4].setMinWidth(screenWidth / 3 * 2);
	
		// title
		t1[0].setText(getString(R.string.CountDN)+"\n"+ getString(R.string.PMAnalysis)+"\n"+getString(R.string.PMRecord)+"\n"+getString(R.string.PMNote));
		t1[2].setText(getString(R.string.CountDN)+"\n"+ getString(R.string.PMAnalysis)+"\n"+getString(R.string.PMRecord)+"\n"+getString(R.string.PMNote));
		t1[4].setText(getString(R.string.CountDN)+"\n"+ getString(R.string.PMAnalysis)+"\n"+getString(R.string.PMRecord)+"\n"+getString(R.string.PMNote));
	
		// value
		t1[1].setText(cdSize + "\n" + pmSize + "\n" + fedCount + "\n" + fedNnCount);
		t1[3].setText(cdCount+ "\n" + fedBkCount + "\n" + fedPbkCount + "\n" + fedNnBkCount);
		t1[5].setText(ccdCount + "\n" + cpmCount + "\n" + cpmProgressCount + "\n" + cpmNoteCount);
	
		linearLayoutA[0].addView(t1[0]);
		linearLayoutA[0].addView(t1[1]);
		linearLayoutA[1].addView(t1[2]);
		linearLayoutA[1].addView(t1[3]);
		linearLayoutA[2].addView(t1[4]);
		linearLayoutA[2].addView(t1[5]);
	
		TextView tv2[] = new TextView[3];
		View vLineA[] = new View[3];
	
		for (int i = 0; i < 3; i++)
		{
			tv2[i] = new TextView(this);
			tv2[i].setTextSize(textSize);
			tv2[i].setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
			vLineA[i] = new View(this);
			vLineA[i].setBackgroundColor(Color.BLACK);
		}
	
		tv2[0].setText(R.string.RecInfo);
		tv2[1].setText(R.string.LcBk);
		tv2[2].setText(R.string.ClBk);
	
		// Delete BTN
		TextView btnA[] = new TextView[2];
		TextView button6[] = new TextView[3];
		for (int i = 0; i < 3; i++)
		{
			button6[i] = new TextView(this);
			button6[i].setBackgroundResource(R.drawable.shap_btn_rect_g);
			button6[i].setId(100 + i);
			button6[i].setOnClickListener(mlsnr);
			button6[i].setTextSize(textSize-3);
			button6[i].setGravity(Gravity.CENTER);
		}
	
		for (int i = 0; i < 2; i++)
		{
			btnA[i] = new TextView(this);
			btnA[i].setTextColor(Color.parseColor("#006400"));
			btnA[i].setPadding(10*density, 0, 0, 0);
			btnA[i].setTextSize(textSize-3);
			button6[i].setText(R.string.delete);
		}
		button6[2].setText(R.string.refresh);
	
		btnA[0].setText(getString(R.string.lstBK) + ": " + lastBackup + " ");
		
		final String confirmText = getString(R.string.lstBK) + ": " + purchaseDate + "\n" + getString(R.string.expDate) + ": " + expiryDate;
		btnA[1].setText(confirmText);
	
		tv2[1].setPadding(5*density, 20*density, 0, 0);
		tv2[2].setPadding(5*density, 20*density, 0, 0);
	
		mainLayout.addView(tv2[0]);
		mainLayout.addView(vLineA[0], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		mainLayout.addView(linearLayoutA[0]);
	
		mainLayout.addView(tv2[1]);
		mainLayout.addView(vLineA[1], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		mainLayout.addView(linearLayoutA[1]);
	
		mainLayout.addView(btnA[0]);
		mainLayout.addView(button6[0], bottomParams);
	
		mainLayout.addView(tv2[2]);
		mainLayout.addView(vLineA[2], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		mainLayout.addView(linearLayoutA[2]);
	
		mainLayout.addView(btnA[1]);
		mainLayout.addView(button6[1], bottomParams);
		mainLayout.addView(button6[2], bottomParams);
	
		// hide delete buttons 1 & 2 when there is no backup
		if (lastBackup.endsWith("N/A")) button6[0].setVisibility(View.GONE);
		if (purchaseDate.endsWith("N/A")) button6[1].setVisibility(View.GONE);
	}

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
		showProgressView();
		
		status = 0;
		userId = decodeString(encodedUserId);
		if( userId.equals("") ) status = -1;
		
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
	
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundColor(Color.WHITE);
		ll.setPadding(0, 0, 0, 20*density);
	
		ll.addView(textViewPWD);
		ll.addView(editPWD, bottomParams2);
		ll.addView(btnOk, bottomParams2);
	
		dialog.setView(ll, 0, 0, 0, 0);
		dialog.show();
	}
	
	private void showDeleteConfirm(final boolean confirmed)
	{
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
	
		LinearLayout.LayoutParams topParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		topParams2.setMargins(15*density, 20*density, 15*density, 25*density);
		LinearLayout.LayoutParams topParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		topParams3.setMargins(15*density, 20*density, 15*density, 0);
	
		TextView textViewHttp = new TextView(this);
		textViewHttp.setText(getString(R.string.confirmDelbk));
		textViewHttp.setTextSize(20);
	
		Button btnOk = new Button(this);
		btnOk.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOk.setTextSize(20);
		btnOk.setText(getString(R.string.btOk));
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if( confirmed )
				{	
					showProgressView();
					deleteBackupTables();
				}
				else
				{	
					verifyThenRun(7);
				}
				dialog.dismiss();
		}});
	
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundColor(Color.WHITE);
		ll.addView(textViewHttp, topParams3);
		ll.addView(btnOk, topParams2);
		dialog.setView(ll, 0, 0, 0, 0);
		dialog.show();
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{
			openMainScreen();
			return true;
		}					
		return super.onKeyDown(keyCode, event);
	}	
	
	private void openMainScreen()
	{
		Intent myIntent = new Intent(getApplicationContext(), BKRS.class);
		myIntent.putExtra("strLang", lang);
		myIntent.putExtra("UNPD1235", password);
		myIntent.putExtra("denr3233", hasAccount);
		myIntent.putExtra("intpxOfDIP", density);
		startActivity(myIntent); 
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

	private void loadSavedState()
	{
		ccdCount = accPrefs.getInt("intCCDCount", 0);
		cpmCount = accPrefs.getInt("intCPMCount", 0);
		cpmProgressCount = accPrefs.getInt("intCPMProgressCount", 0);
		cpmNoteCount = accPrefs.getInt("intCPMNoteCount", 0);
		purchaseDate = accPrefs.getString("cbudat3233", "N/A");
		expiryDate = accPrefs.getString("cexdt3233", "N/A");
	}
	
	private void showLoginDialog()
	{
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
	
		LinearLayout.LayoutParams bottomParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams topParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		bottomParams2.setMargins(15*density, 15*density, 15*density, 5*density);
		topParams2.setMargins(15*density, 0, 15*density, 0);
	
		TextView tv1 = new TextView(this);
		tv1.setTextColor(Color.BLACK);
		tv1.setTextSize(textSize);
		tv1.setText(getString(R.string.ClBk));
		
		TextView tv2 = new TextView(this);
		tv2.setTextColor(Color.BLACK);
		tv2.setTextSize(textSize-4);
		tv2.setText(getString(R.string.askLogin));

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
	
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(Color.WHITE);
		mainLayout.setPadding(0,20*density,0,20*density);
		
		mainLayout.addView(tv1, topParams2);
		mainLayout.addView(tv2, bottomParams2);
		
		mainLayout.addView(btnOk, bottomParams2);
		dialog.setView(mainLayout, 0, 0, 0, 0);
		dialog.show();
	}
	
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
						case 1:
							progressIcon.clearAnimation();
							progressIcon.setVisibility(View.GONE);
							okIcon.setVisibility(View.VISIBLE);
							statusText.setText(getString(R.string.delBKConf));
							break;
						case 2:
							progressIcon.clearAnimation();
							progressIcon.setVisibility(View.GONE);
							okIcon.setVisibility(View.VISIBLE);
							statusText.setText(getString(R.string.delBKConf));
							detailButton.setVisibility(View.VISIBLE);
							saveCounts(true);													
							break;
						case 10:
							progressIcon.clearAnimation();
							saveCounts(false);
							refreshed = true;
							mainLayout.removeAllViews();
							buildPanel();
							break;
						default:
							break;		
				}
			}
			@Override
			public void onAnimationEnd(Animation anim) {}
		});
	}

	private void deleteBackupTables()
	{
		SharedPreferences.Editor prefEditor = accPrefs.edit();
		TimerDbHelper DBHelper = null;
		SQLiteDatabase db = null;
		try
		{	
			DBHelper = new TimerDbHelper(this, "SP3085T.db3", 1);
			db = DBHelper.getReadableDatabase();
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
			if(db != null)db.endTransaction();
			if (DBHelper != null) DBHelper.close();
		}
	}
	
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
					connection.setConnectTimeout(6000);
					connection.setReadTimeout(6000);
					connection.setDoOutput(true);
					connection.setRequestProperty("connection", "close");
					OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
					String postInfo = isRestore ?"id1=" + userId + "&id2=8&id3=0&id4=0":"7"+userId;
					writer.write(postInfo);					
					writer.flush();
					writer.close();
					
					String errCode, contentStrCDDK;
					final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					errCode = reader.readLine();
					contentStrCDDK = reader.readLine();									
					reader.close();
					
					handler.post(new Runnable() {
						@Override
						public void run() {							
							try {
								if (errCode == null || errCode.equals("")) status = -1;
								else {
									status = Integer.parseInt(errCode);
									if (status == 10 && contentStrCDDK != null) {
										String[] tempCountRes = contentStrCDDK.split("-");									
										if (tempCountRes.length == 6)  {
											ccdCount = Integer.parseInt(tempCountRes[0]);
											cpmCount = Integer.parseInt(tempCountRes[1]);
											cpmProgressCount = Integer.parseInt(tempCountRes[2]);
											cpmNoteCount = Integer.parseInt(tempCountRes[3]);
											purchaseTime = Long.parseLong(tempCountRes[4]);
											expireTime = Long.parseLong(tempCountRes[5]);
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
					if(connection != null)
					{
						connection.disconnect();
						connection = null;
					}
				}
			}				
			public final Handler handler = new Handler();
		}.start();
	}
}
