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
	String keyPar;
	String tsKey;
	String serverAddress;
	SharedPreferences AppAcctPref, AppSettingPref;
	int dipPx;
	
	int typeParam = 0;
	long lgRecDate, lgRecDateExps;
	String authParam;

	// number of parts to download in the current stage and the part being downloaded
	int ParamFourStepNbr;
	int ParamFourStepIdx;
	
	int intCCDCount=0;
	int intCPMCount=0;
	int intCPMProgressCount=0;
	int intCPMNoteCount=0;
	
	final Handler mHandler = new Handler();
	final Handler mHandler2 = new Handler();
	int intThreeThresnum=1000;
	int intThreeStepNbr=5000;
	int intThreeStepIdx=0;
	int resultCode=0;

	String statusLog;
	String errorMessage;
	String lastBackupDate;
	String[] otherSplit;
	
	private RotateAnimation mAnimation = new RotateAnimation(0, 360,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	int restoreMode;
	boolean denrFlag;
	
	
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bkrestore_act1); 
        
        AppAcctPref = getSharedPreferences("MyTimerAcc", MODE_PRIVATE);
        AppSettingPref = getSharedPreferences("MyTimer", MODE_PRIVATE);
        
        Intent intent = getIntent();
    	Bundle intentbundle = null;
    	if (intent != null) {
    		intentbundle = intent.getExtras();
    	}
    	if (intentbundle != null) {
    		userPassword = intentbundle.getString("UNPD1235");
    		dipPx = intentbundle.getInt("intpxOfDIP");
    		restoreMode = intentbundle.getInt("denrbkm3233");
    		denrFlag = intentbundle.getBoolean("denr3233");
    		if ((language = intentbundle.getString("strLang"))!=null)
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

    	try{
        	dbHelper = new TimerDbHelper(this, "SP3085T.db3", 1);
        } catch (Exception e) {}
    	
    	statusLog=getString(R.string.connSer)+" ...... ";
    	
        buildLayout();
        
        if (restoreMode==1)
        {
        	new DbSettingsLoader(this, false);
        	return;
        }
        
        keyPar = AppAcctPref.getString("UNPD1240", "");
        tsKey = AppAcctPref.getString("fc46Vv", "fc46Vv");
        serverAddress = AppAcctPref.getString("FEHOIEhhfdfe", "https://timer-backup.example");
        
		intCCDCount=AppAcctPref.getInt("intCCDCount", 0);
		intCPMCount=AppAcctPref.getInt("intCPMCount", 0);
		intCPMProgressCount=AppAcctPref.getInt("intCPMProgressCount", 0);
		intCPMNoteCount=AppAcctPref.getInt("intCPMNoteCount", 0);
		dbNeedClean=true;
		
        authParam = buildAuthString(tsKey);
        if (authParam.equals(""))
        {
       	   resultCode=-1;//Error
        }
        else
   	    {
           typeParam=8;
       	   startNetTask(false, 0, 0);
   	    }
    }
    
    private void setAppLocale(String localeCode){    
        Locale myLocale = new Locale(localeCode);
        if (localeCode.equals("c"))
          myLocale=Locale.SIMPLIFIED_CHINESE;
	    if (myLocale!=null) 
	    {
           Locale.setDefault(myLocale);
           android.content.res.Configuration config = new android.content.res.Configuration();
           config.locale = myLocale;
           Resources resources =getApplicationContext().getResources();
           resources.updateConfiguration(config, resources.getDisplayMetrics());
	    }
    }
    
    @Override
  	public boolean onKeyDown(int keyCode, KeyEvent event) {
  		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
  			openMainScreen();
  			return true;
  		}
  		return super.onKeyDown(keyCode, event);
	}
    
    private void showErrorDialog(String errMessage, final String errMessage2)
    {
    	 final AlertDialog alertDialog = new AlertDialog.Builder(BKRSLoad3L.this).setMessage(errMessage).setCancelable(false).setPositiveButton(getString(R.string.btOk), new DialogInterface.OnClickListener()
       	{
    		 public void onClick(DialogInterface dialog, int which)  
    		 { 
    			try
    			{
    			   String strMessage=errMessage2+"--------\n";
        		   strMessage=strMessage + "Phone Model: "+android.os.Build.MODEL+"\n";
        		   strMessage=strMessage + "Language: "+getString(R.string.TNLanguage)+"\n";
        		   strMessage=strMessage + "Release : "+android.os.Build.VERSION.RELEASE+"\n\n";
        		   Intent intent = new Intent(Intent.ACTION_SENDTO);
        		   intent.setType("text/plain");
        		   intent.putExtra(Intent.EXTRA_SUBJECT, "[Err: "+getString(R.string.app_name)+"]");
        		   intent.putExtra(Intent.EXTRA_TEXT, strMessage);
        		   intent.setData(Uri.parse("mailto:support@timer-backup.example"));
        		   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                   BKRSLoad3L.this.startActivity(intent);
    			}
    		    catch (Exception e){}
    		 }
       	}).setNegativeButton(getString(R.string.ignore), null).create();

         alertDialog.show();
    }
   
    private void startNetTask(boolean useGzip, int beginRow1, int maxNbr2)
    {
    	if (!DeviceUtils.isNetworkConnected(BKRSLoad3L.this)) 
  	    {
           Toast.makeText(BKRSLoad3L.this, getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
           resultCode=-1;//Error
           return;
  	    }
        RestoreRequestThread rt = new RestoreRequestThread(BKRSLoad3L.this, useGzip, beginRow1, maxNbr2);
   	    rt.start();
    }
    
    private String buildAuthString(String plainstr)
   	{
   		String reS="";
   		String g1=keyPar+plainstr+userPassword;
   		try{
      	byte[] bE=Base64.encode(g1.getBytes("UTF-8"), Base64.NO_WRAP);
     		reS=new String(bE, "UTF-8");
   		}catch(UnsupportedEncodingException e){}
   		return reS;
   	}
    
    private ImageView ivIco;
    private ImageView ivIcoOk;
    private ImageView ivIcoErr;
    
    private void buildLayout()
    {
    	LinearLayout.LayoutParams ll_mw = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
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
               if (resultCode ==0 ) 
               {
            	   return;
               }
               int resI=resultCode;
               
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
    	          if (restoreMode==1)
         	      {
    	        	title.setVisibility(View.VISIBLE);
           		    title.setText(getString(R.string.rsfail)+" S:1A");
           	      }
    	          else if  ((typeParam>-1)&&(typeParam<6)&&(retryCount<3))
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
            	  resultCode=0;
         		  statusLog+=("OK\n"+getString(R.string.dtValidate)+" ...... \n");
           		  msg.setText(statusLog);
            	  validateData();
                  return;
               }
         	   else if (resI==12) //confirm
         	   {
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
         		  return;
         	   }

               title.setVisibility(View.VISIBLE);
            }
         });
    }
    
    private void advanceState()
    {
    	switch(typeParam)
   	    {
   		  case 1:
   		  	statusLog+="OK\n";
   		  	statusLog+=(getString(R.string.procData)+" ...... ");
   		  	msg.setText(statusLog);
   		  	checkProgress();
   		  	break;
	  	  case 4://progress data stage
            statusLog+="OK\n";
            statusLog+=(getString(R.string.btAnalysis)+": "+ParamFourStepIdx+"/"+ParamFourStepNbr+" ...... ");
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
        retryCount++;
    }
    int retryCount=0; // requests sent for the current stage
    
    private void requestPart(int leftCnt)
   	{
    	// only the last part may be small enough to skip compression
    	if (ParamFourStepIdx==ParamFourStepNbr)
    	{
      		if ((leftCnt - intThreeStepIdx) < intThreeThresnum)
      			startNetTask(false, intThreeStepIdx, intThreeStepNbr);
      		else
      			startNetTask(true, intThreeStepIdx, intThreeStepNbr);
    	}
    	else
    	{
    		startNetTask(true, intThreeStepIdx, intThreeStepNbr);
    	}
   	}
    
    private void prepareRequest(int stepN)
    {
    	switch(stepN)
    	{
    	 case 4:
    		typeParam=4;
        	ParamFourStepNbr=intCPMProgressCount / intThreeStepNbr; 
        	if (intCPMProgressCount % intThreeStepNbr != 0)
        	{ParamFourStepNbr++;}
        	break;
    	 case 5:
     		typeParam=5; //notes
     		ParamFourStepNbr=1;
     		break;   		
    	 default:
     		break;
    	}
    	ParamFourStepIdx=1;
    	intThreeStepIdx=0;
    }
    
    final String strTable1="CMMK2123BKT";
	final String strTable2="CDDK2123BKT";
	final String strTable3="FEDDK2123BKT";
	final String strTable4="FEDDK2123PBKT";//progress
	final String strTable5="FEDDK2123NNBKT";//notes
	
    @SuppressLint("SimpleDateFormat")
	final boolean saveProcess()
	{
		String dateStr;
		SharedPreferences.Editor editor = AppAcctPref.edit();
		int sumCount=intCCDCount+intCPMCount+intCPMProgressCount+intCPMNoteCount;
		if (sumCount==0)
		{
		   editor.putString("cbudat3233", "N/A");
		   editor.putString("cexdt3233", "N/A");
		}
		else
		{
		   Calendar calendar = Calendar.getInstance();
		   calendar.setTimeInMillis(lgRecDate*1000);
		   SimpleDateFormat dateFormat= new SimpleDateFormat("MMM dd  yyyy, HH:mm");
		   lastBackupDate=dateFormat.format(calendar.getTime());				
		   editor.putString("cbudat3233", lastBackupDate);
		   calendar.setTimeInMillis(lgRecDateExps*1000);
		   dateFormat= new SimpleDateFormat("MMM dd  yyyy, HH:mm");
		   dateStr=dateFormat.format(calendar.getTime());				
		   editor.putString("cexdt3233", dateStr);
		}
	    editor.putInt("intCCDCount", intCCDCount);
        editor.putInt("intCPMCount", intCPMCount);
        editor.putInt("intCPMProgressCount", intCPMProgressCount);
        editor.putInt("intCPMNoteCount", intCPMNoteCount);
        editor.commit();
        return sumCount>0;
	}
   	
   	TimerDbHelper dbHelper;
   	
   	private void openMainScreen()
    {
   	   if (dbHelper!=null)
   	   {
   		   dbHelper.close();
   		   dbHelper=null;
   	   }
	   Intent intent = new Intent(getApplicationContext(), BKRS.class);
	   intent.putExtra("strLang", language);	   
       intent.putExtra("UNPD1235", userPassword);
       intent.putExtra("denr3233", denrFlag);
       intent.putExtra("intpxOfDIP", dipPx);
       startActivity(intent);
       finish();
    }
   	
    boolean dbNeedClean=false;
    
    private void checkProgress()
  	{
    	if ((intCCDCount + intCPMCount)<this.intThreeThresnum)
  			startNetTask(false, 0, 0);
  		else
  			startNetTask(true, 0, 0);
  	}
  	
   	final void writeImportedData()
	{	
	   SQLiteDatabase db=null;
	   try
	   {
	       if (dbHelper==null)
	       {
	          dbHelper = new TimerDbHelper(this, "SP3085T.db3", 1);
	       } 
	       db=dbHelper.getReadableDatabase();
		   db.beginTransaction();
		   if (dbNeedClean)
		   {
			   db.execSQL("DELETE FROM "+strTable1);				  
			   db.execSQL("DELETE FROM "+strTable2);				  
			   db.execSQL("DELETE FROM "+strTable3);				  
			   db.execSQL("DELETE FROM "+strTable4);				  
			   db.execSQL("DELETE FROM "+strTable5);				  
			   dbNeedClean=false;
		   }
		   
		   switch(typeParam)
           {
        	  case 1:
        	   {
			 	 String[] subData=otherSplit[0].split("\\*");
        		 SQLiteStatement prStatement = db.compileStatement("insert into "+strTable1+" values (?,?,?,?,?,?,?,?)");
			     prStatement.bindLong(1,Long.parseLong(subData[0]));
        		 prStatement.bindLong(2,intCPMCount);
        		 prStatement.bindLong(3,intCCDCount);
        		 prStatement.bindLong(4,Long.parseLong(subData[1]));
			     prStatement.bindString(5,subData[2]);
			     prStatement.bindLong(6,Long.parseLong(subData[3]));
			     prStatement.bindLong(7,Long.parseLong(subData[4]));
			     prStatement.bindLong(8,Long.parseLong(subData[5]));
			     prStatement.executeInsert();
			     prStatement.close();
			     if (intCCDCount>0)
			     {
			        String[] rows = otherSplit[1].split("\\^");
			        String starr[];
			 	    int alen = rows.length;
			 	    SQLiteStatement prCCD = db.compileStatement("insert into "+strTable2+" values (?,?,?,?,?,?,?)");
					for(int i=0; i<alen; i++)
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
				    String[] rows = otherSplit[2].split("\\^");
				    String starr[];
				    int alen = rows.length-1;
				 	SQLiteStatement prspec = db.compileStatement("insert into "+strTable3+" values (?,?,?,?,?,?,?,?,?)");
				    for(int i=0; i<alen; i++)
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
			      int rowCount=otherSplit.length-1;
				  SQLiteStatement prprogress = db.compileStatement("insert into "+strTable4+" values (?,?,?)");
                  for(int i=0; i<rowCount; i++)
				  {
					String[] fields=otherSplit[i].split("\\*");
					prprogress.bindLong(1,Long.parseLong(fields[0]));
					prprogress.bindLong(2,Long.parseLong(fields[1]));
					prprogress.bindLong(3,Long.parseLong(fields[2]));
			        prprogress.executeInsert();
				  }
				  prprogress.close();
				  ParamFourStepIdx++;
				  if (ParamFourStepIdx <= ParamFourStepNbr)
				  {
					 intThreeStepIdx += intThreeStepNbr;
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
			   int rowCount=otherSplit.length-1;
			   SQLiteStatement prnotes = db.compileStatement("insert into "+strTable5+" values (?,?)");
			   for(int i=0; i<rowCount; i++)
			   {
				 String[] fields=otherSplit[i].split("_-QVWX");
				 prnotes.bindLong(1,Long.parseLong(fields[0]));
				 prnotes.bindString(2,fields[1]);
			     prnotes.executeInsert();
			   } 
			   prnotes.close();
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
 		   if (db!=null)
	          db.endTransaction();
	   } 	  
	}

   	private void validateData()   
   	{  
       int[] sqlCounts = new int[5];
       String[] strSqls=new String[5];
       strSqls[0]=String.format("select count(1) from %s;)", strTable1);
       strSqls[1]=String.format("select count(1) from %s;)", strTable2);
       strSqls[2]=String.format("select count(1) from %s;)", strTable3);
       strSqls[3]=String.format("select count(1) from %s;)", strTable4);
       strSqls[4]=String.format("select count(1) from %s;)", strTable5);
       SQLiteDatabase db = null;
       Cursor query=null;
       try
       {
    	  if (dbHelper == null) dbHelper = new TimerDbHelper(this, "SP3085T.db3", 1);
    	  db=dbHelper.getReadableDatabase();
    	  for (int i=0; i<5; i++)
    	  {
    	     if (query != null) query.close();
    	     query=db.rawQuery(strSqls[i],null);
    	     query.moveToFirst();
    	     sqlCounts[i]=query.getInt(0);
    	  }
    	  if (!((sqlCounts[0]==1)&&(sqlCounts[1]==intCCDCount)&&
			   (sqlCounts[2]==intCPMCount)&&(sqlCounts[3]==intCPMProgressCount)&&(sqlCounts[4]==intCPMNoteCount)))
    	  {
   	        resultCode=-10;
   	        return;
   	      }		  		
       }catch(Exception e)
       {
     	  showErrorDialog(getString(R.string.error1), "--E8B3--\n"+e.toString());
   	      return;
       }
	   finally{
	     if (query != null)
		        query.close();
	   }
	   new DbSettingsLoader(this, true);
   	}
}
