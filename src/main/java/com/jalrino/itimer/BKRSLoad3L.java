/*
 * Restores a server backup of the timer data into the local SQLite tables in stages, using
 * resultCode to pass state between the network thread, delayed runnables and the spinner's repeat
 * callback. onCreate sends a type 8 request for row counts and times, saves them and shows a
 * confirmation with an OK button. Pressing it runs advanceState for stage 1 (settings plus two
 * tables), then stage 4 (paged progress rows) and stage 5 (notes), skipping empty stages.
 * writeImportedData stores each reply, and then sets 9 to request the next stage or 11 to check
 * table counts before DbSettingsLoader runs.
 */
package com.jalrino.itimer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@SuppressLint("RtlHardcoded")
public class BKRSLoad3L extends LocalizedActivity
{
	TextView title;
	TextView msg;
	Button retrybtn;
	LinearLayout mainLayout;
	
	String userPassword;String language;
	String userId;
	String fieldSeparator;
	String serverAddress;
	SharedPreferences accPrefs, timerPrefs;
	int density;
	
	/**
	 * Current stage: 8 asks only for counts and times, 1 fetches settings and the two main tables,
	 * 4 fetches progress rows page by page, 5 fetches notes; other values make advanceState send
	 * nothing.
	 */
	int requestType = 0;
	/**
	 * Both times are in seconds; saveBackupInfo multiplies them by 1000 before formatting.
	 */
	long backupTime, expiryTime;
	/**
	 * Base64 of user id, separator and password, sent as field id1 on every request; empty means
	 * encoding failed.
	 */
	String authString;

	// number of parts to download in the current stage and the part being downloaded
	int partCount;
	int partIndex;
	
	/**
	 * Row counts the server reports for each backed-up table, later used to size stages and to
	 * check the restored tables.
	 */
	int intCCDCount=0;
	int intCPMCount=0;
	int intCPMProgressCount=0;
	int intCPMNoteCount=0;
	
	/**
	 * handler is where RestoreRequestThread posts its results, so they are handled on the UI
	 * thread; mHandler2 delays stage transitions.
	 */
	final Handler handler = new Handler();
	final Handler mHandler2 = new Handler();
	/**
	 * Row count below which a request asks for the uncompressed endpoint.
	 */
	int compressThreshold=1000;
	int partSize=5000;
	int partOffset=0;
	/**
	 * Only read by the spinner's onAnimationRepeat: 0 means nothing to do, 9 next stage, 11
	 * validate, 12 confirm, 1 success, negatives are failures.
	 */
	int resultCode=0;

	String statusLog;
	String errorMessage;
	String lastBackupDate;
	/**
	 * Records of the last reply, split by the thread with a stage-specific delimiter before
	 * writeImportedData reads them.
	 */
	String[] responseParts;
	
	private RotateAnimation mAnimation = new RotateAnimation(0, 360,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	/**
	 * When 1, onCreate skips all network steps and only runs DbSettingsLoader.
	 */
	int restoreMode;
	boolean hasPassword;
	
	
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bkrestore_act1); 
        
        accPrefs = getSharedPreferences("MyTimerAcc", MODE_PRIVATE);
        timerPrefs = getSharedPreferences("MyTimer", MODE_PRIVATE);
        
        Intent intent = getIntent();
    	Bundle extras = null;
    	if (intent != null) {
    		extras = intent.getExtras();
    	}
    	if (extras != null) {
    		// Extras and preferences are read by fixed keys that must match those written by the
    		// screens that start this one and by openMainScreen.
    		userPassword = extras.getString("UNPD1235");
    		density = extras.getInt("intpxOfDIP");
    		restoreMode = extras.getInt("denrbkm3233");
    		hasPassword = extras.getBoolean("denr3233");
    		if ((language = extras.getString("strLang"))!=null)
    		{
    		  this.setAppLocale(language);
    		}
    	}
    	
        mainLayout=findViewById(R.id.loMain);
        
        ImageView backbtn=findViewById(R.id.btnBack);
    	backbtn.setOnClickListener(new ImageView.OnClickListener()
   	    {
   		   	@Override
   		   	public void onClick(View v)
   		   	{
   		   	   openMainScreen();
   		   	}
   	    });

    	// A failure here leaves dbHelper null; writeImportedData and validateData create it again
    	// when needed.
    	try{
        	dbHelper = new TimerDbHelper(this, "SP3085T.db3", 1);
        } catch (Exception e) {}
    	
    	// statusLog accumulates every progress line and is shown in msg, so later stages append to
    	// it rather than replace it.
    	statusLog=getString(R.string.connSer)+" ...... ";
    	
        buildLayout();
        
        // This path runs after buildLayout so the spinner is already visible, and it never sets
        // serverAddress or authString.
        if (restoreMode==1)
        {
        	new DbSettingsLoader(this, false);
        	return;
        }
        
        userId = accPrefs.getString("UNPD1240", "");
        fieldSeparator = accPrefs.getString("fc46Vv", "fc46Vv");
        serverAddress = accPrefs.getString("FEHOIEhhfdfe", "https://timer-backup.example");
        
		// Counts from a previous run are loaded first; the type 8 reply overwrites them.
		intCCDCount=accPrefs.getInt("intCCDCount", 0);
		intCPMCount=accPrefs.getInt("intCPMCount", 0);
		intCPMProgressCount=accPrefs.getInt("intCPMProgressCount", 0);
		intCPMNoteCount=accPrefs.getInt("intCPMNoteCount", 0);
		// Makes the first write of this restore delete all five tables, so the restored rows
		// replace the local ones rather than add to them.
		dbNeedClean=true;
		
        authString = buildAuthString(fieldSeparator);
        // An empty auth string fails before any request; the spinner callback then shows the
        // failure.
        if (authString.equals(""))
        {
       	   resultCode=-1;//Error
        }
        else
   	    {
           // The count request (type 8) uses the short timeout in RestoreRequestThread; its reply
           // switches requestType to 1.
           requestType=8;
       	   startNetTask(false, 0, 0);
   	    }
    }
    
    private void setAppLocale(String localeCode){    
        Locale locale = new Locale(localeCode);
        // The code "c" is mapped to simplified Chinese; any other code is used as a plain language
        // tag.
        if (localeCode.equals("c"))
          locale=Locale.SIMPLIFIED_CHINESE;
	    if (locale!=null) 
	    {
           Locale.setDefault(locale);
           android.content.res.Configuration config = new android.content.res.Configuration();
           config.locale = locale;
           Resources resources =getApplicationContext().getResources();
           resources.updateConfiguration(config, resources.getDisplayMetrics());
	    }
    }
    
    @Override
  	public boolean onKeyDown(int keyCode, KeyEvent event) {
  		// Only the first press of a held back key is handled, so the main screen is opened once.
  		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
  			openMainScreen();
  			return true;
  		}
  		return super.onKeyDown(keyCode, event);
	}
    
    private void showErrorDialog(String message, final String detail)
    {
    	 // Not cancelable: the user must choose OK, which opens a mail composer with the detail
    	 // text and device info, or ignore.
    	 final AlertDialog alertDialog = new AlertDialog.Builder(BKRSLoad3L.this).setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.btOk), new DialogInterface.OnClickListener()
       	{
    		 public void onClick(DialogInterface dialog, int which)  
    		 { 
    			try
    			{
    			   String emailBody=detail+"--------\n";
        		   emailBody=emailBody + "Phone Model: "+android.os.Build.MODEL+"\n";
        		   emailBody=emailBody + "Language: "+getString(R.string.TNLanguage)+"\n";
        		   emailBody=emailBody + "Release : "+android.os.Build.VERSION.RELEASE+"\n\n";
        		   Intent intent = new Intent(Intent.ACTION_SENDTO);
        		   intent.setType("text/plain");
        		   intent.putExtra(Intent.EXTRA_SUBJECT, "[Err: "+getString(R.string.app_name)+"]");
        		   intent.putExtra(Intent.EXTRA_TEXT, emailBody);
        		   intent.setData(Uri.parse("mailto:support@timer-backup.example"));
        		   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                   BKRSLoad3L.this.startActivity(intent);
    			}
    		    catch (Exception e){}
    		 }
       	}).setNegativeButton(getString(R.string.ignore), null).create();

         alertDialog.show();
    }
   
    private void startNetTask(boolean useGzip, int offset, int size)
    {
    	// Without a network no thread is started; resultCode -1 lets the spinner callback show the
    	// failure on its next repeat.
    	if (!DeviceUtils.isNetworkConnected(BKRSLoad3L.this)) 
  	    {
           Toast.makeText(BKRSLoad3L.this, getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
           resultCode=-1;//Error
           return;
  	    }
        RestoreRequestThread thread = new RestoreRequestThread(BKRSLoad3L.this, useGzip, offset, size);
   	    thread.start();
    }
    
    private String buildAuthString(String separator)
   	{
   		String encoded="";
   		// For example user id "ab", separator "x" and password "cd" give "abxcd", encoded as
   		// "YWJ4Y2Q="; NO_WRAP keeps line breaks out of the form field.
   		String plainText=userId+separator+userPassword;
   		try{
      	byte[] bytes=Base64.encode(plainText.getBytes("UTF-8"), Base64.NO_WRAP);
     		encoded=new String(bytes, "UTF-8");
   		}catch(UnsupportedEncodingException e){}
   		return encoded;
   	}
    
    private ImageView ivIco;
    private ImageView ivIcoOk;
    private ImageView ivIcoErr;
    
    private void buildLayout()
    {
    	LinearLayout.LayoutParams ll_mw = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	// All views are stacked in one FrameLayout; the three icons take turns being visible to
    	// show progress, success or error.
    	FrameLayout fl_mw = new FrameLayout(this);
    	fl_mw.setLayoutParams(ll_mw);
   	
    	ivIco=new ImageView(this);
    	ivIco.setImageResource(R.drawable.progress);
    	ivIco.setScaleType(ImageView.ScaleType.CENTER);
    	ivIcoOk=new ImageView(this);
    	ivIcoOk.setImageResource(R.drawable.confirm_ok);
    	ivIcoOk.setScaleType(ImageView.ScaleType.CENTER);
    	ivIcoOk.setVisibility(View.GONE);
    	ivIcoErr=new ImageView(this);
    	ivIcoErr.setImageResource(R.drawable.orange_err);
    	ivIcoErr.setScaleType(ImageView.ScaleType.CENTER);
    	ivIcoErr.setVisibility(View.GONE);
    	
   	   title = new TextView(this);
   	   title.setTextSize(25);
   	
   	   msg=new TextView(this);
   	   msg.setTextSize(18);
   	   msg.setTextColor(Color.DKGRAY);
   	   msg.setText(statusLog);
   	
   	   retrybtn=new Button(this);
   	   retrybtn.setText(getString(R.string.retry));
   	   retrybtn.setTextSize(25);
   	   retrybtn.setBackgroundResource(R.drawable.shap_btn_rect_b);
   	   retrybtn.setTextColor(Color.WHITE);
   	   retrybtn.setVisibility(View.GONE);
   	   // Doubles as the OK button after the confirmation: it restarts the spinner, clears
   	   // resultCode and resends the current stage through advanceState.
   	   retrybtn.setOnClickListener(new View.OnClickListener() 
       {
           @Override
           public void onClick(View v) {
     	     ivIco.setVisibility(View.VISIBLE);
  	         ivIcoErr.setVisibility(View.GONE);
  	         title.setVisibility(View.GONE);
  	         msg.setVisibility(View.VISIBLE);
       	     retrybtn.setVisibility(View.GONE);
       	     resultCode=0;
       	     ivIco.startAnimation(mAnimation);
       	     advanceState();
    	   }
       });
   	
      FrameLayout.LayoutParams rbp=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      rbp.gravity=Gravity.BOTTOM | Gravity.RIGHT;
  	
      fl_mw.addView(ivIco);
      fl_mw.addView(ivIcoOk);
      fl_mw.addView(ivIcoErr);
      fl_mw.addView(title);
      fl_mw.addView(msg);
      fl_mw.addView(retrybtn, rbp);
  	
      mainLayout.addView(fl_mw);

      // The callback runs once per 750 ms turn, and 240 repeats give about 180 s of polling; after
      // that onAnimationRepeat stops and resultCode is no longer read.
      mAnimation.setDuration(750);
      mAnimation.setRepeatCount(240);
      mAnimation.setInterpolator(new AccelerateInterpolator(0.5f));
      mAnimation.setFillEnabled(true);
      mAnimation.setFillAfter(true);
      ivIco.startAnimation(mAnimation);
      
      mAnimation.setAnimationListener(new Animation.AnimationListener()
        {
         // Show the icon of Success or fail via result
         @Override
  	     public void onAnimationStart(Animation animation) { }
            @Override
         public void onAnimationEnd(Animation animation) { }

            @Override
  	     public void onAnimationRepeat(Animation animation)
  	     {
               // resultCode is checked only here, so a value set elsewhere takes effect on the
               // next turn of the spinner.
               if (resultCode ==0 ) 
               {
            	   return;
               }
               int resI=resultCode;
               
               // Codes that fall through the chain (-12, -10, -2 and 1) end at the shared line
               // making the title visible; the others return first.
               if (resI==-12)
               {
                  msg.setVisibility(View.GONE);
                  ivIco.clearAnimation();
                  ivIco.setVisibility(View.GONE);
                  ivIcoErr.setVisibility(View.VISIBLE);
                  title.setText(getString(R.string.rejectRs));
               }
         	   else if (resI==-10) //dt invalid
         	   {
         		  msg.setVisibility(View.GONE);
      		      ivIco.clearAnimation();
      		      ivIco.setVisibility(View.GONE);
      		      ivIcoErr.setVisibility(View.VISIBLE);
      		      title.setText(getString(R.string.dtValidateF));
         	   }
         	   else if (resI==-8)
         	   {
         		  ivIco.clearAnimation();
      		      ivIco.setVisibility(View.GONE);
      		      ivIcoErr.setVisibility(View.VISIBLE);
      		      title.setText(getString(R.string.error));
      		      return;
         	   }
         	   else if (resI==-6) //Op Disable Temporary
         	   {
                   ivIco.clearAnimation();
                   ivIco.setVisibility(View.GONE);
    	           ivIcoErr.setVisibility(View.VISIBLE);
    	           title.setVisibility(View.VISIBLE);
    	           title.setText(getString(R.string.accDisableTemp));
                   msg.setVisibility(View.GONE);
                   userPassword=null;
                   return;
         	   }
         	   else if (resI==-4)
         	   {
                   ivIco.clearAnimation();
                   ivIco.setVisibility(View.GONE);
                   ivIcoErr.setVisibility(View.VISIBLE);
                   title.setVisibility(View.VISIBLE);
                   title.setText(getString(R.string.lgfail));
                   msg.setVisibility(View.GONE);
                   userPassword=null;
                   return;
         	   }
         	   else if (resI==1) //Success
         	   {
         		  msg.setVisibility(View.GONE);
      		      ivIco.clearAnimation();
      		      ivIco.setVisibility(View.GONE);
      		      ivIcoOk.setVisibility(View.VISIBLE);
      		      title.setText(getString(R.string.rsSucc));   		 
         	   }
               else if (resI == 9)
               {
            	  // A new stage or part gets a fresh retry allowance before advanceState
            	  // increments it to 1.
            	  resultCode=0;
            	  retryCount=0;
                  advanceState();
                  return;
               }
         	   else if (resI==-2)
         	   {
         		  msg.setVisibility(View.GONE);
      		      ivIco.clearAnimation();
      		      ivIco.setVisibility(View.GONE);
      		      ivIcoErr.setVisibility(View.VISIBLE);
      		      title.setText(getString(R.string.rsfail)+" S:2");
         	   }
         	   else if (resI==-1)
         	   {
                  ivIco.clearAnimation();
                  ivIco.setVisibility(View.GONE);
    	          ivIcoErr.setVisibility(View.VISIBLE);
    	          // Since advanceState increments retryCount after each send, the first failure of
    	          // a stage has retryCount 1 and is retried silently, the second shows the retry
    	          // button, and the third gives the final S:1B message.
    	          if (restoreMode==1)
         	      {
    	        	title.setVisibility(View.VISIBLE);
           		    title.setText(getString(R.string.rsfail)+" S:1A");
           	      }
    	          else if  ((requestType>-1)&&(requestType<6)&&(retryCount<3))
           		  {
           	         if (retryCount==1)
           	         {
           	        	ivIco.setVisibility(View.VISIBLE);
             	        ivIcoErr.setVisibility(View.GONE);
             	        title.setVisibility(View.GONE);
             	        msg.setVisibility(View.VISIBLE);
             	        retrybtn.setVisibility(View.GONE);
             	        resultCode=0;
           		        ivIco.startAnimation(mAnimation);
           		        statusLog+=(getString(R.string.retry)+" ... ");
           		        advanceState();
           		        return; //without show title
           	         }
           	         retrybtn.setVisibility(View.VISIBLE);
           	         statusLog+=(getString(R.string.rsfail)+"\n");
           	         msg.setText(statusLog);
           	         return;
           		  }
           	      else
           	      {
           		      title.setText(getString(R.string.rsfail)+" S:1B");
           		      title.setVisibility(View.VISIBLE);
           	      }
           	      msg.setVisibility(View.GONE);
           	      return;
         	   }
               else if (resI == 11)//validate data
               {
            	  // Cleared before validating so the next repeat does not start validateData a
            	  // second time.
            	  resultCode=0;
         		  statusLog+=("OK\n"+getString(R.string.dtValidate)+" ...... \n");
           		  msg.setText(statusLog);
            	  validateData();
                  return;
               }
         	   else if (resI==12) //confirm
         	   {
         		  // The spinner is stopped here; the retry button, relabelled OK, restarts it and
         		  // starts stage 1.
         		  resultCode=0;
         		  ivIco.clearAnimation();
         		  ivIco.setVisibility(View.GONE);
         		  statusLog+=("OK\n\n"+getString(R.string.confirmRs)+"\n"+lastBackupDate+"\n");
         		  retrybtn.setText(getString(R.string.btOk));
         		  retrybtn.setVisibility(View.VISIBLE);
         		  msg.setText(statusLog);
         		  return;
         	   }
         	   else
         	   {
         		  // An unknown code leaves resultCode unchanged, so the spinner keeps turning and
         		  // checking.
         		  return;
         	   }

               title.setVisibility(View.VISIBLE);
            }
         });
    }
    
    private void advanceState()
    {
    	// Closes the previous status line with OK and sends the request for the current stage; in
    	// the progress stage the line shows the part, e.g. 2/3.
    	switch(requestType)
   	    {
   		  case 1:
   		  	statusLog+="OK\n";
   		  	statusLog+=(getString(R.string.procData)+" ...... ");
   		  	msg.setText(statusLog);
   		  	checkProgress();
   		  	break;
	  	  case 4://progress data stage
            statusLog+="OK\n";
            statusLog+=(getString(R.string.btAnalysis)+": "+partIndex+"/"+partCount+" ...... ");
   	        msg.setText(statusLog);
       		requestPart(intCPMProgressCount);
   			break;
   		 case 5://Reminder stage
   			statusLog+="OK\n";
   			statusLog+=(getString(R.string.notesr)+" ...... ");
   		   	msg.setText(statusLog);
   		   	requestPart(intCPMNoteCount);
   		   	break;
   		 default:
   			break;
   		}
        // Counted for every call, including retries; the spinner callback compares it with 3 to
        // limit retries.
        retryCount++;
    }
    /**
     * Reset to 0 by the stage-change code 9 in the spinner callback.
     */
    int retryCount=0; // requests sent for the current stage
    
    private void requestPart(int rowCount)
   	{
    	// only the last part may be small enough to skip compression
    	if (partIndex==partCount)
    	{
      		// The remaining rows decide: with 10800 progress rows the last part starts at offset
      		// 10000, leaves 800 < 1000 and goes uncompressed, while 12300 rows leave 2300 and stay
      		// compressed.
      		if ((rowCount - partOffset) < compressThreshold)
      			startNetTask(false, partOffset, partSize);
      		else
      			startNetTask(true, partOffset, partSize);
    	}
    	else
    	{
    		startNetTask(true, partOffset, partSize);
    	}
   	}
    
    private void prepareRequest(int stage)
    {
    	switch(stage)
    	{
    	 case 4:
    		requestType=4;
        	// Rounds up: 12300 rows give 2 full parts plus a remainder, so partCount is 3; exactly
        	// 10000 rows give 2.
        	partCount=intCPMProgressCount / partSize; 
        	if (intCPMProgressCount % partSize != 0)
        	{partCount++;}
        	break;
    	 case 5:
     		requestType=5; //notes
     		// Notes always come in one request, sent with offset 0 and size partSize.
     		partCount=1;
     		break;   		
    	 default:
     		break;
    	}
    	// Every new stage starts from the first part and offset zero.
    	partIndex=1;
    	partOffset=0;
    }
    
    /**
     * The five tables written by this restore; writeImportedData clears and fills them and
     * validateData counts them.
     */
    final String settingsTable="CMMK2123BKT";
	final String cdTable="CDDK2123BKT";
	final String pmTable="FEDDK2123BKT";
	final String pmBackupTable="FEDDK2123PBKT";//progress
	final String noteBackupTable="FEDDK2123NNBKT";//notes
	
    @SuppressLint("SimpleDateFormat")
	final boolean saveBackupInfo()
	{
		String dateStr;
		SharedPreferences.Editor editor = accPrefs.edit();
		// All four counts zero means an empty backup: both dates become "N/A" and the false result
		// makes the thread report -12.
		int sumCount=intCCDCount+intCPMCount+intCPMProgressCount+intCPMNoteCount;
		if (sumCount==0)
		{
		   editor.putString("cbudat3233", "N/A");
		   editor.putString("cexdt3233", "N/A");
		}
		else
		{
		   Calendar calendar = Calendar.getInstance();
		   // The times are seconds, so they are scaled to milliseconds and shown in the device's
		   // default time zone as month, day, year and 24-hour time.
		   calendar.setTimeInMillis(backupTime*1000);
		   SimpleDateFormat dateFormat= new SimpleDateFormat("MMM dd  yyyy, HH:mm");
		   // Kept in a field because the confirmation text shown for code 12 shows it.
		   lastBackupDate=dateFormat.format(calendar.getTime());				
		   editor.putString("cbudat3233", lastBackupDate);
		   calendar.setTimeInMillis(expiryTime*1000);
		   dateFormat= new SimpleDateFormat("MMM dd  yyyy, HH:mm");
		   dateStr=dateFormat.format(calendar.getTime());				
		   editor.putString("cexdt3233", dateStr);
		}
	    editor.putInt("intCCDCount", intCCDCount);
        editor.putInt("intCPMCount", intCPMCount);
        editor.putInt("intCPMProgressCount", intCPMProgressCount);
        editor.putInt("intCPMNoteCount", intCPMNoteCount);
        // commit writes synchronously, so the stored counts are on disk before the UI is told the
        // result.
        editor.commit();
        return sumCount>0;
	}
   	
   	TimerDbHelper dbHelper;
   	
   	private void openMainScreen()
    {
   	   // Closing the helper here releases the database before this activity finishes.
   	   if (dbHelper!=null)
   	   {
   		   dbHelper.close();
   		   dbHelper=null;
   	   }
	   // Sends back the language, password, flag and density extras that this screen was started
	   // with.
	   Intent intent = new Intent(getApplicationContext(), BKRS.class);
	   intent.putExtra("strLang", language);	   
       intent.putExtra("UNPD1235", userPassword);
       intent.putExtra("denr3233", hasPassword);
       intent.putExtra("intpxOfDIP", density);
       startActivity(intent);
       finish();
    }
   	
    boolean dbNeedClean=false;
    
    private void checkProgress()
  	{
    	// Stage 1 is not paged, so offset and size are 0; it is compressed once the two tables
    	// reach 1000 rows together.
    	if ((intCCDCount + intCPMCount)<this.compressThreshold)
  			startNetTask(false, 0, 0);
  		else
  			startNetTask(true, 0, 0);
  	}
  	
   	final void writeImportedData()
	{	
	   // Runs on the UI thread through the handler post in RestoreRequestThread, after
	   // responseParts has been set.
	   SQLiteDatabase db=null;
	   try
	   {
	       if (dbHelper==null)
	       {
	          dbHelper = new TimerDbHelper(this, "SP3085T.db3", 1);
	       } 
	       db=dbHelper.getReadableDatabase();
		   // Everything below, including the deletes, is one transaction; an exception skips
		   // setTransactionSuccessful, so endTransaction rolls the whole batch back and resultCode
		   // becomes -1.
		   db.beginTransaction();
		   if (dbNeedClean)
		   {
			   db.execSQL("DELETE FROM "+settingsTable);				  
			   db.execSQL("DELETE FROM "+cdTable);				  
			   db.execSQL("DELETE FROM "+pmTable);				  
			   db.execSQL("DELETE FROM "+pmBackupTable);				  
			   db.execSQL("DELETE FROM "+noteBackupTable);				  
			   dbNeedClean=false;
		   }
		   
		   switch(requestType)
           {
        	  case 1:
        	   {
			 	 // Part 0 holds six '*'-separated settings values; the insert puts the two table
			 	 // counts in columns 2 and 3 between them, making eight columns.
			 	 String[] settings=responseParts[0].split("\\*");
        		 SQLiteStatement prStatement = db.compileStatement("insert into "+settingsTable+" values (?,?,?,?,?,?,?,?)");
			     prStatement.bindLong(1,Long.parseLong(settings[0]));
        		 prStatement.bindLong(2,intCPMCount);
        		 prStatement.bindLong(3,intCCDCount);
        		 prStatement.bindLong(4,Long.parseLong(settings[1]));
			     prStatement.bindString(5,settings[2]);
			     prStatement.bindLong(6,Long.parseLong(settings[3]));
			     prStatement.bindLong(7,Long.parseLong(settings[4]));
			     prStatement.bindLong(8,Long.parseLong(settings[5]));
			     prStatement.executeInsert();
			     prStatement.close();
			     if (intCCDCount>0)
			     {
			        // Part 1 holds '^'-separated rows of seven '*'-separated fields; a missing
			        // field or a non-numeric value raises an exception and fails the stage.
			        String[] rows = responseParts[1].split("\\^");
			        String starr[];
			 	    int rowCount = rows.length;
			 	    SQLiteStatement prCCD = db.compileStatement("insert into "+cdTable+" values (?,?,?,?,?,?,?)");
					for(int i=0; i<rowCount; i++)
					{
						starr = rows[i].split("\\*");
						prCCD.bindLong(1,Long.parseLong(starr[0]));
						prCCD.bindLong(2,Long.parseLong(starr[1]));
						prCCD.bindLong(3,Long.parseLong(starr[2]));
						prCCD.bindString(4,starr[3]);
						prCCD.bindString(5,starr[4]);
						prCCD.bindString(6,starr[5]);
						prCCD.bindLong(7,Long.parseLong(starr[6]));
			            prCCD.executeInsert();
					}
					prCCD.close();
			     }
			     if (intCPMCount>0)
			     {
				    String[] rows = responseParts[2].split("\\^");
				    String starr[];
				    // All but the last '^'-separated element are inserted as nine-field rows.
				    int rowCount = rows.length-1;
				 	SQLiteStatement prspec = db.compileStatement("insert into "+pmTable+" values (?,?,?,?,?,?,?,?,?)");
				    for(int i=0; i<rowCount; i++)
					{
						starr = rows[i].split("\\*");
						prspec.bindLong(1,Long.parseLong(starr[0]));
						prspec.bindLong(2,Long.parseLong(starr[1]));
						prspec.bindString(3,starr[2]);
						prspec.bindString(4,starr[3]);
						prspec.bindString(5,starr[4]);
						prspec.bindString(6,starr[5]);
						prspec.bindString(7,starr[6]);
						prspec.bindString(8,starr[7]);
						prspec.bindLong(9,Long.parseLong(starr[8]));
				        prspec.executeInsert();
					}
					prspec.close();
			     }
			     // The next stage is chosen by the counts: progress if any, else notes, else
			     // validation right away (the break skips the delayed stage change).
			     if (intCPMProgressCount>0)
			     {
			    	prepareRequest(4); //Progress
			     }
			     else if (intCPMNoteCount>0)
			     {
			    	 prepareRequest(5); //Reminder
			     }
			     else
			     {
			      resultCode=11; //validate dt
			      break;
			     }
		        // Setting 9 a second later makes the spinner callback call advanceState for the
		        // stage prepareRequest has just selected.
		        mHandler2.postDelayed(new Runnable()
	            {
	    		  @Override
	     	      public void run()
	          	  {
	     		    try{
                       resultCode = 9;
                    }catch(Exception ex){}
	          	  }
		  	    }, 1000);
        	   }// End Case
	           break;
		       case 4: //Progress
	        {
			      // All but the last '^'-separated element are inserted, each with three numeric
			      // fields.
			      int rowCount=responseParts.length-1;
				  SQLiteStatement prprogress = db.compileStatement("insert into "+pmBackupTable+" values (?,?,?)");
                  for(int i=0; i<rowCount; i++)
				  {
					String[] fields=responseParts[i].split("\\*");
					prprogress.bindLong(1,Long.parseLong(fields[0]));
					prprogress.bindLong(2,Long.parseLong(fields[1]));
					prprogress.bindLong(3,Long.parseLong(fields[2]));
			        prprogress.executeInsert();
				  }
				  prprogress.close();
				  // With partCount 3, after part 1 the offset moves to 5000, after part 2 to
				  // 10000, and after part 3 partIndex is 4 so the next stage is picked.
				  partIndex++;
				  if (partIndex <= partCount)
				  {
					 partOffset += partSize;
				  }
				  else if (intCPMNoteCount>0) //go to Notes
				  {
					 prepareRequest(5);
				  }
				  else
				  {
                     resultCode = 11;//validate dt
                     break;
				  }
		  		  mHandler2.postDelayed(new Runnable()
		  		  {
		    		   @Override
	    	 		   public void run()
	    			   {
		    	 		  try{
                             resultCode = 9;
                          }catch(Exception ex){}
	    			   }
       		      }, 1000);
	        }// End case 4
	        break;
		      case 5: //notes
	        {
			   int rowCount=responseParts.length-1;
			   SQLiteStatement prnotes = db.compileStatement("insert into "+noteBackupTable+" values (?,?)");
			   for(int i=0; i<rowCount; i++)
			   {
				 // Each note has a numeric id and its text, split on the delimiter shown.
				 String[] fields=responseParts[i].split("_-QVWX");
				 prnotes.bindLong(1,Long.parseLong(fields[0]));
				 prnotes.bindString(2,fields[1]);
			     prnotes.executeInsert();
			   } 
			   prnotes.close();
			   // After the notes all stages are done, so validation is requested after half a
			   // second.
			   mHandler2.postDelayed(new Runnable()
			   {
				  @Override
	    		  public void run()
	    		  {
			    		try{
                           resultCode = 11;
                        }catch(Exception ex){}
	    		  }
       		  }, 500);
	        } 
	        break; //End case 5
	        default:
	        break;
		  }// End Switch
		   db.setTransactionSuccessful(); 
	   }
	   catch(Exception ex){resultCode = -1;}
 	   finally
	   {
 		   // db stays null if the helper or the database could not be opened, so there is no
 		   // transaction to end.
 		   if (db!=null)
	          db.endTransaction();
	   } 	  
	}

   	private void validateData()   
   	{  
       // Checks the restore by comparing each table's row count with the server counts: the
       // settings table must have exactly one row.
       int[] counts = new int[5];
       String[] countQueries=new String[5];
       countQueries[0]=String.format("select count(1) from %s;)", settingsTable);
       countQueries[1]=String.format("select count(1) from %s;)", cdTable);
       countQueries[2]=String.format("select count(1) from %s;)", pmTable);
       countQueries[3]=String.format("select count(1) from %s;)", pmBackupTable);
       countQueries[4]=String.format("select count(1) from %s;)", noteBackupTable);
       SQLiteDatabase db = null;
       Cursor cursor=null;
       try
       {
    	  if (dbHelper == null) dbHelper = new TimerDbHelper(this, "SP3085T.db3", 1);
    	  db=dbHelper.getReadableDatabase();
    	  for (int i=0; i<5; i++)
    	  {
    	     // The previous cursor is closed before the next query reuses the variable; the
    	     // finally block closes the last one.
    	     if (cursor != null) cursor.close();
    	     cursor=db.rawQuery(countQueries[i],null);
    	     cursor.moveToFirst();
    	     counts[i]=cursor.getInt(0);
    	  }
    	  if (!((counts[0]==1)&&(counts[1]==intCCDCount)&&
			   (counts[2]==intCPMCount)&&(counts[3]==intCPMProgressCount)&&(counts[4]==intCPMNoteCount)))
    	  {
   	        // Makes the spinner callback stop and show the data-check failure; DbSettingsLoader
   	        // does not run.
   	        resultCode=-10;
   	        return;
   	      }		  		
       }catch(Exception e)
       {
     	  // The tag in the detail text identifies this step in the mail the user may send.
     	  showErrorDialog(getString(R.string.error1), "--E8B3--\n"+e.toString());
   	      return;
       }
	   finally{
	     if (cursor != null)
		        cursor.close();
	   }
	   // Runs only when all five counts match.
	   new DbSettingsLoader(this, true);
   	}
}
