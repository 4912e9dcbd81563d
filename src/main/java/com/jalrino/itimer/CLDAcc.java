/*
 * Runs an account screen where a user can log in, register, ask for a password-reset mail, edit
 * name and email, change the password, verify the email and delete the account on a remote server.
 * Each action shows a dialog, validates the input, Base64-encodes its fields joined by a fixed
 * separator literal into encodedCredential, and calls sendRequest with a request type. A worker
 * thread posts the server's numeric reply into resultCode on the UI thread. showProgress spins an
 * icon and, at each animation repeat, turns the first non-zero resultCode into a status message
 * and updates the account fields. The fields idle and state record what is on screen, and goBack
 * uses idle to choose between leaving and going back to the login buttons.
 */
package com.jalrino.itimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Views get plain numeric ids through setId (100 to 104, 1023, 1024), and the click listeners
 * switch on those numbers rather than on generated resource ids.
 */
@SuppressLint("ResourceType")
public class CLDAcc extends Activity
{
	private AlertDialog.Builder dialogBuilder;
	/**
	 * The input dialog that is currently open. Each builder except showEditEmailDialog and
	 * showPasswordPrompt stores its dialog here, and the OK handler dismisses it after sending a
	 * request.
	 */
	private AlertDialog dialog;
	/**
	 * The three icons are stacked in one FrameLayout by showProgress. The spinning progress icon
	 * is visible first, and a result reply swaps it for either okIcon or errIcon.
	 */
	private ImageView progressIcon;
	private ImageView okIcon;
	private ImageView errIcon;
	/**
	 * The MyTimerAcc preferences. onCreate reads from them, and saveAccountState writes the backup
	 * summary into them.
	 */
	SharedPreferences prefs;
	
	EditText nameInput;
	EditText uidInput;
	EditText pwdInput;
	EditText emailInput;
	
	String name;
	String email;
	String uid;
	/**
	 * Held for this session only. It comes from the launching intent, is set by the login form or
	 * the password prompt, is set to null by several error replies, and is handed back by
	 * openMainScreen. Actions that need it open showPasswordPrompt when it is null or empty.
	 */
	String password;
	boolean emailVerified;
	boolean loggedIn;
	boolean autoLogin;
	/**
	 * Read from a preference stored as a string and written back by saveAccountPrefs. It becomes 0
	 * when the user is logged out.
	 */
	long expiry;
	
	/**
	 * These counts and the two times are filled from the six-number summary in a login reply (code
	 * 2) and saved by saveAccountState. startTime and endTime are seconds since the epoch.
	 */
	int ccdCount;
	int pmCount;
	int pmProgressCount;
	int pmNoteCount;
	long startTime;
	long endTime;
	
	/**
	 * Base64 text for the next request. Every action overwrites it just before calling
	 * sendRequest, and the worker thread reads it when it builds the request body.
	 */
	String encodedCredential="";
	/**
	 * Used as a regex to split the decoded login reply. It defaults to the same literal the
	 * payloads use to join their fields.
	 */
	String separator;
	String sectionSeparator;
	/**
	 * keyPrefix and keySuffix are placed around encodedCredential in the id3 form field of every
	 * request.
	 */
	String keyPrefix;
	String keySuffix;
	/**
	 * 0 means no reply yet. The progress listener polls this value, so every action resets it to 0
	 * before sending; a stale value would otherwise show at once. Negative codes are errors and
	 * positive codes are successes, as decoded in showProgress.
	 */
	int resultCode=0;
	
	LinearLayout contentLayout;
	/**
	 * One LayoutParams object shared by every screen and dialog. Each builder resets its margins
	 * before adding views with it.
	 */
	LinearLayout.LayoutParams fullWidthParams;
	/**
	 * 0 returns to MyTimer on exit; any other value returns to BKRS.
	 */
	int callFrom=0;
	/**
	 * Pixels per dip, passed in by the caller. Every size is a multiple of it, so with dip 3 a
	 * margin of 8*dip is 24 px.
	 */
	int dip=0;
	int fontSize=0;
	
	private RotateAnimation spinAnim;
	/**
	 * Created together with the activity on the UI thread. Runnables that the worker thread posts
	 * here therefore change resultCode and the account fields on that thread.
	 */
	final Handler handler=new Handler();
	
	String serverUrl;
	String language;
	String newPassword=null;
	int screenWidth;
	/**
	 * True when no request is pending. goBack then leaves the activity instead of going back to
	 * the login buttons.
	 */
	boolean idle;
	/**
	 * 0 means the login/register buttons are shown, 1 the login dialog, 2 the register dialog and
	 * 3 the progress screen.
	 */
	int state=0;
	/**
	 * newName and newEmail hold the edit sent with request 2. They are copied into name and email
	 * only when reply 3 arrives.
	 */
	String newName;
	String newEmail;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // Starts idle, so a back press before any request leaves the screen at once.
        super.onCreate(savedInstanceState);
        idle=true;
        fullWidthParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        // Rotates a full turn around the icon's own centre. showProgress sets its duration,
        // repeats and listener.
        spinAnim=new RotateAnimation(0, 360,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        setContentView(R.layout.bkrestore_acc1);
        Intent intent=getIntent();
   		Bundle extras=null;
   		if(intent!=null)
   			extras=intent.getExtras();
   		if(extras!=null)
   		{
   			dip=extras.getInt("intpxOfDIP");
   			password=extras.getString("UNPD1235");
   			callFrom=extras.getInt("intCallFrom");
   			// Font size arrives as a byte extra. showAccountInfo clamps it to 15..20 before use.
   			fontSize=extras.getByte("btyFontSize");
   			screenWidth=extras.getInt("SW1");
   			language=extras.getString("strLang");
		    // The app locale is switched only when a language and a non-zero dip both arrived.
		    if(language!=null && dip!=0)
		        setLocale(language);
   		}
        prefs=getSharedPreferences("MyTimerAcc", MODE_PRIVATE);
        uid=prefs.getString("UNPD1240","");
        name=prefs.getString("UNKD1234","");
        email=prefs.getString("UNPD1236","");
        emailVerified=prefs.getBoolean("UNPD1239",false);
        loggedIn=prefs.getBoolean("UNPD1237", false);
        autoLogin=prefs.getBoolean("UNPD1241", false);
        // Missing expiry reads as "0" and parses to 0.
        expiry=Long.parseLong(prefs.getString("UNPD1238", "0"));
        // When nothing is stored, each of these four strings falls back to the same text as its
        // own key.
        separator=prefs.getString("fc46Vv", "fc46Vv");
        sectionSeparator=prefs.getString("fc4___AA_VGF", "fc4___AA_VGF");
        keyPrefix=prefs.getString("EDZHNE","EDZHNE");
        keySuffix=prefs.getString("TEDEDZHNh", "TEDEDZHNh");
        serverUrl=prefs.getString("FEHOIEhhfdfe", "https://account-server.example");
        
        ImageView btnBack=findViewById(R.id.btnBack);
   		btnBack.setOnClickListener(new View.OnClickListener()
   		{
  			public void onClick(View v)
  			{
  				goBack();
  			}
  		});
        
        contentLayout=findViewById(R.id.lobk_acc_m);
        // Without this container nothing but the back button can be shown, so setup stops here.
        if(contentLayout==null)
            return;            
        // A logged-in user sees the account details. Otherwise the login and register buttons are
        // shown, opening a dialog when state asks for one.
        if(loggedIn)
            showAccountInfo();
        else if(state==1)
        {
            showLoginButtons();
            showLoginDialog();
        }
        else if(state==2)
        {
            showLoginButtons();
            showRegisterDialog();
        }
		else
			showLoginButtons();        
    }
    
    /**
     * If no request is pending, it saves the account preferences and leaves through
     * openMainScreen. While the progress screen is up, it throws that screen away and shows the
     * login buttons again.
     */
    private void goBack()
    {
        if(idle)
        {
            openMainScreen();
            state=0;
        }
        else
        {
            state=0;
            // Clearing first matters because showLoginButtons only appends views.
            contentLayout.removeAllViews();
            showLoginButtons();
        }
    }
        
	    
    /**
     * Appends a large Login button and a large Register button to contentLayout, and resets idle
     * and state so a later back press leaves the screen.
     */
    private void showLoginButtons()
    {
        idle=true;
        state=0;
        OnClickListener btListener=new View.OnClickListener()
        {
			public void onClick(View v)
			{
                if(contentLayout==null)
                    return;
			    // Both buttons share one listener. Id 1023 opens the login dialog and any other id
			    // opens registration.
			    if(v.getId()==1023)
                {
                    state=1;
			        showLoginDialog();
                }
			    else
                {
                    state=2;
                    showRegisterDialog();
                }
			}
		};	
        // Changes the shared params to 10-dip top and bottom gaps between the two buttons.
        fullWidthParams.setMargins(8*dip, 10*dip, 8*dip, 10*dip);
		Button loginButton=new Button(this);
		loginButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		loginButton.setTextSize(32);
		loginButton.setText(getString(R.string.login));
		loginButton.setOnClickListener(btListener);
		loginButton.setId(1023);
		
		Button registerButton=new Button(this);
		registerButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		registerButton.setTextSize(32);
		registerButton.setText(getString(R.string.register));
		registerButton.setOnClickListener(btListener);
		registerButton.setId(1024);
		
		contentLayout.addView(loginButton,fullWidthParams);
		contentLayout.addView(registerButton,fullWidthParams);
    }
            
    /**
     * Builds the login dialog with the last uid filled in. OK validates uid and password, encodes
     * them and sends request 0.
     */
    private void showLoginDialog()
    {
        LinearLayout logo_lo=null;
        fullWidthParams.setMargins(8*dip, 0, 8*dip, 3*dip);
        LinearLayout.LayoutParams subLayoutParam1=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        subLayoutParam1.setMargins(3*dip,0,0,0); 
        
        LinearLayout uid_lo=new LinearLayout(this);
        uid_lo.setBackgroundColor(Color.WHITE);
        TextView uid_label=new TextView(this);
        uid_label.setText(getString(R.string.uid));
        uid_label.setTextSize(20);
        
        uidInput=new EditText(this);
        uidInput.setTextSize(20);
        uidInput.setText(uid);
        uidInput.setSingleLine(true);
        
        uid_lo.addView(uid_label);
        uid_lo.addView(uidInput,subLayoutParam1);
        
        LinearLayout pwd_lo=new LinearLayout(this);
        pwd_lo.setBackgroundColor(Color.WHITE);
        TextView pwd_label=new TextView(this);
        pwd_label.setText(getString(R.string.pwd));
        pwd_label.setTextSize(20);
        
        pwdInput=new EditText(this);
        pwdInput.setTextSize(20);
    	pwdInput.setInputType(InputType.TYPE_CLASS_TEXT+InputType.TYPE_TEXT_VARIATION_PASSWORD);
        
        pwd_lo.addView(pwd_label);
        pwd_lo.addView(pwdInput,subLayoutParam1);
        
        Button loginButton=new Button(this);
		loginButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		loginButton.setTextSize(20);
		loginButton.setText(getString(R.string.login));
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
			    resultCode=0;
                // The uid is trimmed but the password is not, so leading and trailing spaces in a
                // password are kept.
                uid=uidInput.getText().toString().trim();
                password=pwdInput.getText().toString();
			    if(!validateUidPair(uid,password))
                {
                    return;
                }
                else
                {
                    // The uid and password are joined by the separator literal. NO_WRAP keeps the
                    // Base64 output on one line, so no newline gets into the form body.
                    String credential=uid+"fc46Vv"+password;
                    try
                    {
                        byte[] dataBytes=credential.getBytes("UTF-8");
                	    byte[] encodedByte=Base64.encode(dataBytes,Base64.NO_WRAP);
                	    encodedCredential=new String(encodedByte, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e){}	                        
                    // sendRequest runs before showProgress. Without a network it sets resultCode
                    // to -1 at once, and the first animation repeat, 1.5 s later, shows the
                    // network error.
                    sendRequest(0);
                    showProgress();
                    // The field still holds this login dialog, because showLoginDialog assigned it
                    // above.
                    dialog.dismiss();
                }			    
			}
		});
		
        TextView forgetPassword=new TextView(this);
        forgetPassword.setText(getString(R.string.forgotPwd));
        forgetPassword.setBackgroundColor(Color.WHITE);
        forgetPassword.setTextColor(Color.GRAY);
        forgetPassword.setPadding(0, 3*dip, 15*dip, 5*dip);
        forgetPassword.setGravity(Gravity.RIGHT);
        forgetPassword.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
                // Closes the login dialog before opening the email dialog, so only one of them is
                // on screen.
                dialog.dismiss();
			    showEmailDialog();
			}
		});

        logo_lo=new LinearLayout(this);
        logo_lo.setOrientation(LinearLayout.VERTICAL);
        logo_lo.setBackgroundColor(Color.WHITE);
        logo_lo.setPadding(0,20,0,0);
        
        logo_lo.addView(uid_lo,fullWidthParams);
        logo_lo.addView(pwd_lo,fullWidthParams);
        logo_lo.addView(loginButton,fullWidthParams);
        logo_lo.addView(forgetPassword);
        dialog=new AlertDialog.Builder(this).create();
        dialog.setView(logo_lo, 0, 0, 0, 0);
        dialog.show();
    }
    
    /**
     * Asks for the account email, filled in with the stored one. OK sends the email and the
     * language as request 5 to get a password-reset mail.
     */
    private void showEmailDialog()
    {
        LinearLayout logo_lo=null;
        fullWidthParams.setMargins(8*dip, 0, 8*dip, 12*dip);
        LinearLayout.LayoutParams subLayoutParam1=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        subLayoutParam1.setMargins(8*dip,12*dip,8*dip,0);           
        
        TextView email_label=new TextView(this);
        email_label.setText(getString(R.string.enterEmail));
        email_label.setTextSize(20);
        
        emailInput=new EditText(this);
        emailInput.setTextSize(20);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT+InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setText(email);
        
        Button OkButton=new Button(this);
		OkButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		OkButton.setTextSize(20);
		OkButton.setText(getString(R.string.btOk));
		OkButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
			    resultCode=0;
                email=emailInput.getText().toString().trim();
			    // validateEmail rejects an empty address first, whereas isValidEmail alone would
			    // accept it.
			    if(!validateEmail(email))
                {
                    return;
                }
                else
                {
                    String payload=email+"fc46Vv"+language;
                    try
                    {
                        byte[] dataBytes=payload.getBytes("UTF-8");
                	    byte[] encodedByte=Base64.encode(dataBytes,Base64.NO_WRAP);
                	    encodedCredential=new String(encodedByte, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e){}	                        
                    sendRequest(5);
                    showProgress();
                    dialog.dismiss();
                }			    
			}
		});                

        logo_lo=new LinearLayout(this);
        logo_lo.setOrientation(LinearLayout.VERTICAL);
        logo_lo.setBackgroundColor(Color.WHITE);
        
        logo_lo.addView(email_label,subLayoutParam1);
        logo_lo.addView(emailInput,subLayoutParam1);
        logo_lo.addView(OkButton,fullWidthParams);

        dialog=new AlertDialog.Builder(this).create();
        dialog.setView(logo_lo, 0, 0, 0, 0);
        dialog.show();
    }

    
    /**
     * Registration form inside a ScrollView. Name, uid and password are required (their labels get
     * "*"), and email may be empty. OK sends the fields as request 1.
     */
    private void showRegisterDialog()
    {
    	LinearLayout logo_lo=null;
        LinearLayout.LayoutParams subLayoutParam1=null;
    	fullWidthParams.setMargins(8*dip, 0, 8*dip, 0);
    	subLayoutParam1=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		subLayoutParam1.setMargins(8*dip,0,8*dip,20*dip);        
        
        LinearLayout name_lo=new LinearLayout(this);
        name_lo.setBackgroundColor(Color.WHITE);
        TextView name_label=new TextView(this);
        name_label.setText(getString(R.string.name)+"*");
        name_label.setTextSize(20);
        
        nameInput=new EditText(this);
        nameInput.setTextSize(20);
        nameInput.setText(name);
        nameInput.setSingleLine(true);
        
        name_lo.addView(name_label);
        name_lo.addView(nameInput,fullWidthParams);
        
        LinearLayout uid_lo=new LinearLayout(this);
        uid_lo.setBackgroundColor(Color.WHITE);
        TextView uid_label=new TextView(this);
        uid_label.setText(getString(R.string.uid)+"*");
        uid_label.setTextSize(20);
        
        uidInput=new EditText(this);
        uidInput.setTextSize(20);
        uidInput.setText(uid);
        uidInput.setSingleLine(true);
        
        uid_lo.addView(uid_label);
        uid_lo.addView(uidInput,fullWidthParams);
        
        LinearLayout pwd_lo=new LinearLayout(this);
        pwd_lo.setBackgroundColor(Color.WHITE);
        TextView pwd_label=new TextView(this);
        pwd_label.setText(getString(R.string.pwd)+"*");
        pwd_label.setTextSize(20);
        
        pwdInput=new EditText(this);
        pwdInput.setTextSize(20);
    	pwdInput.setInputType(InputType.TYPE_CLASS_TEXT+InputType.TYPE_TEXT_VARIATION_PASSWORD);
        
        pwd_lo.addView(pwd_label);
        pwd_lo.addView(pwdInput,fullWidthParams);
        
        LinearLayout email_lo=new LinearLayout(this);
        email_lo.setBackgroundColor(Color.WHITE);
        TextView email_label=new TextView(this);
        email_label.setText(getString(R.string.email));
        email_label.setTextSize(20);
        
        emailInput=new EditText(this);
        emailInput.setTextSize(20);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT+InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setText(email);
        
        email_lo.addView(email_label);
        email_lo.addView(emailInput,fullWidthParams); 
        
        Button regButton=new Button(this);
		regButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		regButton.setTextSize(20);
		regButton.setText(getString(R.string.btOk));
		regButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
			    resultCode=0;
                // All four fields are copied into the activity fields before validation, so even a
                // rejected attempt reappears when the form is reopened.
                name=nameInput.getText().toString().trim();
                uid=uidInput.getText().toString().trim();
                password=pwdInput.getText().toString();
                email=emailInput.getText().toString().trim();
                
                if(!validateRegistration(name,uid,password,email))
                {
                    return;
                }
                else
                {
                    // Field order is uid, password, name, email, language, joined by the separator
                    // literal.
                    String payload=uid+"fc46Vv"+password+"fc46Vv"+name+"fc46Vv"+email+"fc46Vv"+language;
                    try
                    {
                        byte[] dataBytes=payload.getBytes("UTF-8");
                	    byte[] encodedByte=Base64.encode(dataBytes,Base64.NO_WRAP);
                	    encodedCredential=new String(encodedByte, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e){}	                        
                    sendRequest(1);
                    showProgress();
                    dialog.dismiss();
                }			    
			}
		});
		
        logo_lo=new LinearLayout(this);
        logo_lo.setOrientation(LinearLayout.VERTICAL);
        logo_lo.setBackgroundColor(Color.WHITE);
        logo_lo.setPadding(0,5*dip,0,0);
        
        logo_lo.addView(name_lo,fullWidthParams);
        logo_lo.addView(uid_lo,fullWidthParams);
        logo_lo.addView(pwd_lo,fullWidthParams);
        logo_lo.addView(email_lo,fullWidthParams);
        logo_lo.addView(regButton,subLayoutParam1);
        
        // The scroll view lets the four rows and the button be reached on short screens.
        ScrollView scrollView_v=new ScrollView(this);
        scrollView_v.addView(logo_lo);
        
        dialogBuilder=new AlertDialog.Builder(this);
        dialog=dialogBuilder.create();
        dialog.setView(scrollView_v, 0, 0, 0, 0);
        dialog.show();
    }
    
    /**
     * Shows name, uid, email and verification status, an email Change button, a Verify button
     * while the email is unverified, and Logout, Change Password and Delete buttons, all appended
     * to contentLayout.
     */
    private void showAccountInfo()
    {
        // Clamps the font size, so a caller's 12 becomes 15 and 24 becomes 20. The title then uses
        // fontSize+5.
        if(fontSize<15)
            fontSize=15;
        if(fontSize>20)
            fontSize=20;
            
        TextView acc_info_title=null;
        View ppVertical_line1=null;
        String header;
        Button logoutButton=null;
        TextView info=null;
        Button modPWButton=null;
        Button deleteButton=null;
        
        OnClickListener btListener=new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				// Ids 100 to 104 were given to the verify, change-email, logout, change-password
				// and delete controls below.
				switch(v.getId())
				{
					case 100:
					    sendVerifyEmail();
					    break;
					case 101:
					    showEditEmailDialog();
					    break;
					case 102:
					    // Logout clears loggedIn and the saved backup summary. goBack then leaves,
					    // because idle is still true from onCreate, and openMainScreen's
					    // saveAccountPrefs blanks the stored account fields.
					    loggedIn=false;
					    saveAccountState(true);
					    goBack();
					    break;
					case 103:
					    showChangePasswordDialog();
					    break;
					case 104:
					    showDeleteAccountDialog();	
				}
			}
		};
		
		fullWidthParams.setMargins(8*dip, 10*dip, 8*dip, 10*dip);
		LinearLayout.LayoutParams buttonParam=null;
        // The Verify and Change controls use a fixed size of 78 by 30 dip.
        buttonParam=new LinearLayout.LayoutParams(78*dip,30*dip);
		buttonParam.setMargins(10*dip, 3*dip, 0, 3*dip);
        
        String emailStatus=null;
        // A verified email shows the tick string; otherwise it shows "N/A".
        if(emailVerified)
            emailStatus=getString(R.string.iconTick);
        else
            emailStatus="N/A";
                    
        acc_info_title=new TextView(this);
        acc_info_title.setText(R.string.accInfo);
        acc_info_title.setTextSize(fontSize+5);
        acc_info_title.setPadding(5*dip,0,0,0);
        
        ppVertical_line1=new View(this);
	    ppVertical_line1.setBackgroundColor(Color.BLACK);
	    
	    header=getString(R.string.name)+": ";
	    header+=name+"\n";
	    header+=getString(R.string.uid)+": ";
	    header+=uid+"\n";
	    header+=getString(R.string.email)+": ";
	    // email comes from preferences with "" as the default, so trim() is called on a non-null
	    // value here.
	    if(email.trim().equals(""))
	        header+="N/A";
	    else
	        header+=email;
	    
	    // Display the account info
	    info=new TextView(this);
		info.setText(header);
		info.setTextSize(fontSize);
	    info.setPadding(10*dip,0,0,0);
		
		LinearLayout emailValidationLayout=new LinearLayout(this);
		emailValidationLayout.setBackgroundColor(Color.WHITE);
	    TextView valid_email_label=new TextView(this);
	    valid_email_label.setText(getString(R.string.validEmail)+": ");
	    valid_email_label.setPadding(10*dip,0,0,0);
		valid_email_label.setTextSize(fontSize);
		TextView valid_email=new TextView(this);
		valid_email.setText(emailStatus);
		valid_email.setTextSize(fontSize);
        TextView changeEmailBT=new TextView(this);
		changeEmailBT.setBackgroundResource(R.drawable.shap_btn_rect_g);
		
        changeEmailBT.setTextSize(fontSize);
		changeEmailBT.setPadding(0,0,0,0);
		changeEmailBT.setText(getString(R.string.change));
		changeEmailBT.setId(101);
		changeEmailBT.setGravity(Gravity.CENTER);
		changeEmailBT.setOnClickListener(btListener);
		
    
	    
		emailValidationLayout.addView(valid_email_label);
		emailValidationLayout.addView(valid_email);
		// The Verify control is added only while the email is unverified, so Change then sits
		// beside it.
		if(!emailVerified)
        {
            TextView verifyEmailBT=new TextView(this);
            verifyEmailBT.setBackgroundResource(R.drawable.shap_btn_rect_g);
            
            verifyEmailBT.setTextSize(fontSize);
            verifyEmailBT.setPadding(0,0,0,0);
            verifyEmailBT.setText(getString(R.string.verifyEmail));
            verifyEmailBT.setId(100);
            verifyEmailBT.setGravity(Gravity.CENTER);
            verifyEmailBT.setOnClickListener(btListener);
            emailValidationLayout.addView(verifyEmailBT,buttonParam);
        }
        emailValidationLayout.addView(changeEmailBT,buttonParam);
		
		View ppVertical_line2=new View(this);
	    ppVertical_line2.setBackgroundColor(Color.BLACK);
	    
	    logoutButton=new Button(this);
		logoutButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		logoutButton.setTextSize(fontSize);
		logoutButton.setText(getString(R.string.logout));
		logoutButton.setId(102);
		logoutButton.setOnClickListener(btListener);
		
		modPWButton=new Button(this);
		modPWButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		modPWButton.setTextSize(fontSize);
		modPWButton.setText(getString(R.string.changePasswd));
		modPWButton.setId(103);
		modPWButton.setOnClickListener(btListener);
		
		deleteButton=new Button(this);
		deleteButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		deleteButton.setTextSize(fontSize);
		deleteButton.setText(getString(R.string.deleteAcc));
		deleteButton.setId(104);
		deleteButton.setOnClickListener(btListener);
		
	    contentLayout.addView(acc_info_title);
	    // A 2-pixel-high black view serves as the divider.
	    contentLayout.addView(ppVertical_line1,new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,2));
	    contentLayout.addView(info);
	    contentLayout.addView(emailValidationLayout);
	    contentLayout.addView(ppVertical_line2,new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,2));
	    
	    LinearLayout.LayoutParams layoutParam1=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		// The 60-dip top margin separates Logout from the info block above it.
		layoutParam1.setMargins(8*dip, 60*dip, 8*dip, 10*dip);
	    contentLayout.addView(logoutButton,layoutParam1); 
	    contentLayout.addView(modPWButton,fullWidthParams);
		contentLayout.addView(deleteButton,fullWidthParams);
    }	      
    
    /**
     * Edit dialog for name and email. If either changed, it sends uid, password and the new values
     * as request 2, asking for the password first when none is held.
     */
    private void showEditEmailDialog()
    {
        // This local dialog hides the field of the same name, so the OK handler below dismisses
        // this dialog.
        AlertDialog dialog=new AlertDialog.Builder(this).create();
        LinearLayout editEmailLayout=null;
        fullWidthParams.setMargins(8*dip, 0, 8*dip, 0);
    	LinearLayout.LayoutParams subLayoutParam1=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		subLayoutParam1.setMargins(8*dip, 0, 8*dip, 20*dip);         
        
        // Create user name label and text box
        LinearLayout name_lo=new LinearLayout(this);
        name_lo.setBackgroundColor(Color.WHITE);
        TextView name_label=new TextView(this);
        name_label.setText(getString(R.string.name));
        name_label.setTextSize(20);
        
        nameInput=new EditText(this);
        nameInput.setTextSize(20);
        nameInput.setText(name);
        nameInput.setSingleLine(true);
        
        name_lo.addView(name_label);
        name_lo.addView(nameInput,fullWidthParams);
        
        // Create email label and text box
        LinearLayout email_lo=new LinearLayout(this);
        email_lo.setBackgroundColor(Color.WHITE);
        TextView email_label=new TextView(this);
        email_label.setText(getString(R.string.email));
        email_label.setTextSize(20);
        
        emailInput=new EditText(this);
        emailInput.setTextSize(20);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT+InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setText(email);
        
        email_lo.addView(email_label);
        email_lo.addView(emailInput,fullWidthParams);         
        
        // Create button
        Button OkButton=new Button(this);
		OkButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		OkButton.setTextSize(20);
		OkButton.setText(getString(R.string.btOk));
		OkButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v1)
			{
			    newName=nameInput.getText().toString().trim();
                newEmail=emailInput.getText().toString().trim();
                // With nothing changed, OK just closes the dialog. A change with no password opens
                // the prompt and returns without closing this dialog, so the user taps OK again
                // once the password is set.
                if(!newName.equals(name)||!newEmail.equals(email))
                {
                    // If the user name or email is modified
                    if(password==null || password.equals(""))
                    {
                        // Required the user to input their password
                        showPasswordPrompt();
                        return;
                    }
                }
                else
                {
                    // If nothing is modified
                    dialog.dismiss();
                    return;
                }
                resultCode=0;
                // The name must not be empty. The email may be empty; otherwise it must match the
                // @ pattern.
                if(!validateEmailPair(newName,newEmail))
                {
                    return;
                }
                else
                {
                    // Field order is uid, current password, new name, new email. Unlike the other
                    // requests that carry an email, no language is appended.
                    String payload=uid+"fc46Vv"+password+"fc46Vv"+newName+"fc46Vv"+newEmail;
                    try
                    {
                        byte[] dataBytes=payload.getBytes("UTF-8");
                	    byte[] encodedByte=Base64.encode(dataBytes,Base64.NO_WRAP);
                	    encodedCredential=new String(encodedByte, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e){}	                        
                    sendRequest(2);
                    showProgress();
                    dialog.dismiss();// Dismiss the edit email dialog
                }			    
			}
		});
		
        editEmailLayout=new LinearLayout(this);
        editEmailLayout.setOrientation(LinearLayout.VERTICAL);
        editEmailLayout.setBackgroundColor(Color.WHITE);
        editEmailLayout.setPadding(5*dip,10*dip,5*dip,0);
        
        editEmailLayout.addView(name_lo,fullWidthParams);
        editEmailLayout.addView(email_lo,fullWidthParams);
        editEmailLayout.addView(OkButton,subLayoutParam1);
        
        dialog.setView(editEmailLayout, 0, 0, 0, 0);
        dialog.show();
    }
    
    /**
     * Three password rows: old, new and a repeat of the new one. OK checks them with
     * validatePasswordChange and sends uid, new and old password as request 4.
     */
    private void showChangePasswordDialog()
    {
    	LinearLayout pwContentLayout=null;
        LinearLayout.LayoutParams subLayoutParam1=null;
    	fullWidthParams.setMargins(8*dip, 0, 8*dip, 0);
    	subLayoutParam1=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		subLayoutParam1.setMargins(8*dip,0,8*dip,20*dip);        
        
        LinearLayout pwd1_lo=new LinearLayout(this);
        pwd1_lo.setBackgroundColor(Color.WHITE);
        TextView pwd1_label=new TextView(this);
        pwd1_label.setText(getString(R.string.oldPWD));
        pwd1_label.setTextSize(20);
        
        // The old and repeat inputs are final locals captured by the listener. The middle input is
        // the pwdInput field.
        final EditText pwdInput1=new EditText(this);
        pwdInput1.setTextSize(20);
    	pwdInput1.setInputType(InputType.TYPE_CLASS_TEXT+InputType.TYPE_TEXT_VARIATION_PASSWORD);        
        pwd1_lo.addView(pwd1_label);
        pwd1_lo.addView(pwdInput1,fullWidthParams);
        
        LinearLayout pwd2_lo=new LinearLayout(this);
        pwd2_lo.setBackgroundColor(Color.WHITE);
        TextView pwd2_label=new TextView(this);
        pwd2_label.setText(getString(R.string.newPWD));
        pwd2_label.setTextSize(20);
        
        pwdInput=new EditText(this);
        pwdInput.setTextSize(20);
    	pwdInput.setInputType(InputType.TYPE_CLASS_TEXT+InputType.TYPE_TEXT_VARIATION_PASSWORD);
        
        pwd2_lo.addView(pwd2_label);
        pwd2_lo.addView(pwdInput,fullWidthParams);
        
        LinearLayout pwd3_lo=new LinearLayout(this);
        pwd3_lo.setBackgroundColor(Color.WHITE);
        TextView pwd3_label=new TextView(this);
        // Both new-password rows use the same label.
        pwd3_label.setText(getString(R.string.newPWD));
        pwd3_label.setTextSize(20);
        
        final EditText pwdInput3=new EditText(this);
        pwdInput3.setTextSize(20);
    	pwdInput3.setInputType(InputType.TYPE_CLASS_TEXT+InputType.TYPE_TEXT_VARIATION_PASSWORD);
        
        pwd3_lo.addView(pwd3_label);
        pwd3_lo.addView(pwdInput3,fullWidthParams);
        
        Button regButton=new Button(this);
		regButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		regButton.setTextSize(20);
		regButton.setText(getString(R.string.changePasswd));
		regButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v1)
			{
			    resultCode=0;
                String oldPassword=pwdInput1.getText().toString();
                // Kept in a field so that reply 4 can make it the session password.
                newPassword=pwdInput.getText().toString();
                String newPassword2=pwdInput3.getText().toString();
                
                if(validatePasswordChange(oldPassword,newPassword,newPassword2))
                {
                    // Field order is uid, new password, old password.
                    String payload=uid+"fc46Vv"+newPassword+"fc46Vv"+oldPassword;
                    try
                    {
                        byte[] dataBytes=payload.getBytes("UTF-8");
                	    byte[] encodedByte=Base64.encode(dataBytes,Base64.NO_WRAP);
                	    encodedCredential=new String(encodedByte, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e){}	                        
                    sendRequest(4);
                    showProgress();
                    dialog.dismiss();
                }			    
			}
		});
		
        pwContentLayout=new LinearLayout(this);
        pwContentLayout.setOrientation(LinearLayout.VERTICAL);
        pwContentLayout.setBackgroundColor(Color.WHITE);
        pwContentLayout.setPadding(5*dip,10*dip,5*dip,10*dip);
        
        pwContentLayout.addView(pwd1_lo,fullWidthParams);
        pwContentLayout.addView(pwd2_lo,fullWidthParams);
        pwContentLayout.addView(pwd3_lo,fullWidthParams);
        pwContentLayout.addView(regButton,subLayoutParam1);
        
        dialogBuilder=new AlertDialog.Builder(this);
        dialog=dialogBuilder.create();
        dialog.setView(pwContentLayout, 0, 0, 0, 0);
        dialog.show();
    }
    
    /**
     * Confirmation dialog for deleting the account. OK sends uid and password as request 6, but
     * only when the declaration checkbox is ticked.
     */
    private void showDeleteAccountDialog()
    {
        TextView acc_info_title=null;
        View ppVertical_line1=null;
        Button okButton=null;
        TextView warn=null;
        final CheckBox declarationCheckBox=new CheckBox(this);
        
        LinearLayout.LayoutParams layoutParam1=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		layoutParam1.setMargins(8*dip, 0, 8*dip, 15*dip);
        
        // Display the Title
        acc_info_title=new TextView(this);
        acc_info_title.setText(getString(R.string.deleteAcc));
        acc_info_title.setTextSize(20);
        
        ppVertical_line1=new View(this);
	    ppVertical_line1.setBackgroundColor(Color.BLACK);
	    
        warn=new TextView(this);
        warn.setText(getString(R.string.deleteAccConfirmWarn));
        warn.setTextSize(15);
        warn.setPadding(5,10,5,5);
        
		declarationCheckBox.setText(getString(R.string.deleteAccConfirmDeclare));
		declarationCheckBox.setTextColor(Color.DKGRAY);
		
		okButton=new Button(this);
		okButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		okButton.setTextSize(20);
		okButton.setText(getString(R.string.btOk));
		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
			    // With the box unticked, the tap does nothing and the dialog stays open.
			    boolean delete=declarationCheckBox.isChecked();
                if(!delete )
                    return;
                else
                {   
                    // With no password held, it asks for one and returns. The user taps OK again
                    // after entering it.
                    if(password==null || password.equals(""))
                    {
                        showPasswordPrompt();
                        return;
                    }
                    resultCode=0;
                    // Reuses the login checks on the stored uid and session password before
                    // sending.
                    if(!validateUidPair(uid,password))
                    {
                        return;
                    }
                    else
                    {
                        String payload=uid+"fc46Vv"+password;
                        try
                        {
                            byte[] dataBytes=payload.getBytes("UTF-8");
                    	    byte[] encodedByte=Base64.encode(dataBytes,Base64.NO_WRAP);
                    	    encodedCredential=new String(encodedByte, "UTF-8");
                        }
                        catch (UnsupportedEncodingException e){}	                        
                        sendRequest(6);
                        showProgress();
                        dialog.dismiss();
                    }			                    
                }
			}
		});
        
        
        LinearLayout pwContentLayout=new LinearLayout(this);
        pwContentLayout.setOrientation(LinearLayout.VERTICAL);
        pwContentLayout.setBackgroundColor(Color.WHITE);
        pwContentLayout.setPadding(10*dip,20*dip,10*dip,0);
        
        pwContentLayout.addView(acc_info_title);
	    pwContentLayout.addView(ppVertical_line1,new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,2));
	    pwContentLayout.addView(warn);
	    pwContentLayout.addView(declarationCheckBox);
        pwContentLayout.addView(okButton,layoutParam1);
        
        dialog=new AlertDialog.Builder(this).create();
        dialog.setView(pwContentLayout, 0, 0, 0, 0);
        dialog.show();
    }
    
    /**
     * Small dialog that stores the typed text in password and closes. It does not restart the
     * action that asked for it; that action runs on the user's next tap.
     */
    private void showPasswordPrompt()
    {
        AlertDialog passwordPromption=new AlertDialog.Builder(this).create();
        LinearLayout promptContent=null;
        fullWidthParams.setMargins(8*dip, 0, 8*dip, 0);
    	LinearLayout.LayoutParams subLayoutParam1=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		subLayoutParam1.setMargins(8*dip, 0, 8*dip, 20*dip);         
        
        // Create label
        TextView promptLabel=new TextView(this);
        promptLabel.setText(getString(R.string.enterPWD));
        promptLabel.setTextSize(20);
        
        // Create edit text for password prompting
        final EditText passWDInput=new EditText(this);
        passWDInput.setTextSize(20);
        passWDInput.setInputType(InputType.TYPE_CLASS_TEXT+InputType.TYPE_TEXT_VARIATION_PASSWORD);
        
        // Create button
        Button OkButton=new Button(this);
		OkButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		OkButton.setTextSize(20);
		OkButton.setText(getString(R.string.btOk));
		OkButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v1)
			{
			    // The text is not checked. An empty entry leaves password empty, so the next
			    // attempt opens the prompt again.
			    password=passWDInput.getText().toString();
			    passwordPromption.dismiss();
			}
		});
		
        promptContent=new LinearLayout(this);
        promptContent.setOrientation(LinearLayout.VERTICAL);
        promptContent.setBackgroundColor(Color.WHITE);
        promptContent.setPadding(5*dip,10*dip,5*dip,0);
        
        promptContent.addView(promptLabel,fullWidthParams);
        promptContent.addView(passWDInput,fullWidthParams);
        promptContent.addView(OkButton,subLayoutParam1);
        
        passwordPromption.setView(promptContent, 0, 0, 0, 0);
        passwordPromption.show();
    }

    /**
     * Sends request 3 with uid, password, email and language to get a verification mail. With no
     * stored email it does nothing, and with no password it opens the prompt first.
     */
    private void sendVerifyEmail()
    {
        resultCode=0;        
        if(email.trim().equals(""))
            return;
        if(password==null || password.equals(""))
        {
            showPasswordPrompt();
            return;
        }
        String credential=uid+"fc46Vv"+password+"fc46Vv"+email+"fc46Vv"+language;
        try
        {
            byte[] dataBytes=credential.getBytes("UTF-8");
    	    byte[] encodedByte=Base64.encode(dataBytes,Base64.NO_WRAP);
    	    encodedCredential=new String(encodedByte, "UTF-8");
        }
        catch (UnsupportedEncodingException e){}	                        
        sendRequest(3);
        showProgress();
    }
    
    /**
     * Swaps the content for a spinning icon and watches resultCode at every animation repeat. The
     * first non-zero code shows an ok or error icon with a message and updates the account fields.
     */
    private void showProgress()
    {
        // Marks a request as pending, so back goes to the login buttons instead of leaving, until
        // a reply sets idle back to true.
        idle=false;
        state=3;
        // Removes the buttons or account info so the progress frame fills the screen.
        contentLayout.removeAllViews();
    	LinearLayout.LayoutParams imageParam=null;
    	imageParam=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
    	FrameLayout framelayout=new FrameLayout(this);
    	framelayout.setLayoutParams(imageParam);
    	
    	progressIcon=new ImageView(this);
    	progressIcon.setImageResource(R.drawable.progress);
		progressIcon.setScaleType(ScaleType.CENTER);
    	
    	okIcon=new ImageView(this);
    	okIcon.setImageResource(R.drawable.confirm_ok);
		okIcon.setScaleType(ScaleType.CENTER);
		okIcon.setVisibility(View.GONE);
    	
    	errIcon=new ImageView(this);
    	errIcon.setImageResource(R.drawable.orange_err);
		errIcon.setScaleType(ScaleType.CENTER);
		errIcon.setVisibility(View.GONE);
        
        final TextView statusText=new TextView(this);
        statusText.setTextSize(25);
        final TextView subStatusText=new TextView(this);
        subStatusText.setTextSize(18);
        subStatusText.setTextColor(Color.DKGRAY);
    	
    	framelayout.addView(progressIcon);
    	framelayout.addView(okIcon);
    	framelayout.addView(errIcon);
    	framelayout.addView(statusText);
    	framelayout.addView(subStatusText);    	
    	contentLayout.addView(framelayout);
    	
    	// 1500 ms with 10 repeats makes 11 turns, so a reply is waited for about 16.5 s in all.
    	spinAnim.setDuration(1500);
    	spinAnim.setRepeatCount(10);
    	spinAnim.setInterpolator(new AccelerateInterpolator(0.5f));
    	spinAnim.setFillEnabled(true);
    	spinAnim.setFillAfter(true);
    	progressIcon.startAnimation(spinAnim);
        spinAnim.setAnimationListener(new AnimationListener(){

            public void onAnimationEnd(Animation arg0) 
            {
                // A code still at 0 when the last turn ends means no reply came within about 16.5
                // s, so nErr is shown.
                if(resultCode==0)   //No Result returned
                {
                    progressIcon.clearAnimation();
       	    		errIcon.setVisibility(View.VISIBLE);
       	    		progressIcon.setVisibility(View.GONE);
       	    		statusText.setText(getString(R.string.nErr));
                }
                else
                    onAnimationRepeat(arg0);    //Result returned after the last repeat
            }

            public void onAnimationRepeat(Animation arg0) 
            {
                // Checked once per 1.5-second turn, so a reply appears at the next turn boundary,
                // up to 1.5 s after it arrives.
                if(resultCode!=0) //Result returned
                {
                    switch(resultCode)
                    {
                        // -1 is also set by sendRequest when there is no network, when the
                        // connection or stream fails, and when the reply is empty or cannot be
                        // parsed.
                        case -1:    // No network connectivity
                        case -8:    // No network connectivity
                        {
                            errIcon.setVisibility(View.VISIBLE);
             				progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
                            subStatusText.setVisibility(View.GONE);
                            statusText.setText(getString(R.string.networkErr));
                            loggedIn=false;
                            password=null;
                            break;
                        }
                        case -2:    // Dulplicate user id
                        {
                            errIcon.setVisibility(View.VISIBLE);
             				progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
                            // The dulplicateAccount string is used as a format string with the
                            // rejected uid filled in.
                            String errMessage=String.format(getString(R.string.dulplicateAccount),uid);
                            statusText.setText(errMessage);
                            password=null;
                            break;
                        }
                        case -3:    // Dulplicate email
            			{
            				errIcon.setVisibility(View.VISIBLE);
             				progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
            			    statusText.setText(getString(R.string.dulplicateEmail));
                            // This case and -5, -7, 1, 2, 3, 4, 5, 7, 8 and 9 set idle, so back
                            // then leaves the activity. After -1, -8, -2, -4, -6 and 6, back
                            // returns to the login buttons.
                            idle=true;
                            password=null;
            			    break;
            			}
                        case -4:    // Request failed
            			{
            				errIcon.setVisibility(View.VISIBLE);
             				progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
            			    statusText.setText(getString(R.string.networkErr));
                            loggedIn=false;
                            password=null;
            			    break;
            			}
                        case -5:    // Reset password mail requested too early
            			{
            				errIcon.setVisibility(View.VISIBLE);
             				progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
            			    statusText.setText(getString(R.string.resetEarly));
                            idle=true;
            			    break;
            			}  
                        case -6:    // Account temporarily disabled
            			{
            				errIcon.setVisibility(View.VISIBLE);
             				progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
            			    statusText.setText(getString(R.string.accDisableTemp));
                            loggedIn=false;
                            password=null;
            			    break;
            			}
                        case -7:    // Fail to send the email verification mail
            			{
            				errIcon.setVisibility(View.VISIBLE);
             				progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
                            statusText.setText(getString(R.string.mailError));
                            idle=true;
            			    break;
            			}        			    
                        case 1: // Account created successfully
            			{
            				okIcon.setVisibility(View.VISIBLE);
             				progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
            			    statusText.setText(getString(R.string.createAccSuccess));
                            loggedIn=true;
                            idle=true;
            			    break;
            			}
                        case 2: // Login successfully
                        {
                            // Saves the backup counts and dates parsed from the login reply into
                            // preferences.
                            saveAccountState(false);
                            okIcon.setVisibility(View.VISIBLE);
             				progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
                            subStatusText.setVisibility(View.GONE);
			    			statusText.setText(getString(R.string.loginSuccess));
                            loggedIn=true;
                            idle=true;
                            break;
                        }  
                        case 3: // Account modified successfully
                        {
                            okIcon.setVisibility(View.VISIBLE);
             				progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
            			    statusText.setText(getString(R.string.modSuccess));
                            idle=true;
                            // The old email is compared before it is overwritten. Changing "a@x"
                            // to "b@x" clears emailVerified, while a name-only edit keeps it.
                            if(!newEmail.equals(email))
                                emailVerified=false;
                            email=newEmail;
                            name=newName;
                            break;
                        } 
                        case 4: // Password modified successfully
                        {
                            okIcon.setVisibility(View.VISIBLE);
             				progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
            			    statusText.setText(getString(R.string.modSuccess));
                            // The new password only becomes the session password after the server
                            // confirms the change.
                            password=newPassword;
                            idle=true;
                            break;
                        }
                        case 5: // Account deleted successfully
                        {
                            okIcon.setVisibility(View.VISIBLE);
             				progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
			    			statusText.setText(getString(R.string.clearRecord));
                            idle=true;
                            // loggedIn is now false, so the stored account fields are blanked when
                            // openMainScreen saves on exit.
                            loggedIn=false;
                            break;
                        } 
                        case 6: // Reset passwd mail sent successfully
                        {
                            okIcon.setVisibility(View.VISIBLE);
             				progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
                            statusText.setText(getString(R.string.resetPwdEmail));                            
                            break;
                        }
                        case 7: // Your email is now verified
                        {
                            okIcon.setVisibility(View.VISIBLE);
             				progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
                            statusText.setText(getString(R.string.reverifyEmailDone));
                            idle=true;
                            emailVerified=true;
                            break;
                        }    
                        case 8: // Your email is not verified
                        {
                            okIcon.setVisibility(View.VISIBLE);
             				progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
                            statusText.setText(getString(R.string.reverifyEmail));
                            idle=true;
                            break;
                        }   
                        // Sets loggedIn like code 2 but saves no backup summary, and shows the
                        // btOk string as its message.
                        case 9: // Login successful
            			{
            				okIcon.setVisibility(View.VISIBLE);
             				progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
            			    statusText.setText(getString(R.string.btOk));
                            loggedIn=true;
                            idle=true;
            			    break;
            			}               
                    }
                }
            }

            public void onAnimationStart(Animation arg0) {}
    	    
        });
    }
    
    private void sendRequest(final int requestType)
    {   
        // When DeviceUtils reports no connection, it shows a toast, sets -1 and starts no thread.
        if(!DeviceUtils.isNetworkConnected(this))            
        {
            Toast.makeText(this, getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
            resultCode=-1;
            return;
        }
        // The HTTP exchange runs on its own thread. Its results come back through handler.
        new Thread()
        {    	 
            HttpURLConnection httpConnection;
            String data="";
        	public void run()
        	{
                // This path is appended to serverUrl, which comes from preferences with a default.
                String aspx="/mobileApps/account.php";
                switch(requestType)
                {
                    case 0:     // Account platform login
                    {    	            
                        // Each request type differs only in id2, which carries the type number 0
                        // to 6. id3 carries keyPrefix, the encoded payload and keySuffix.
                        data="id1=itimer&id2=0&id3="+keyPrefix+encodedCredential+keySuffix;               
                        break;
                    }  
                    case 1:     // New account creation
                    {    	    
                        data="id1=itimer&id2=1&id3="+keyPrefix+encodedCredential+keySuffix;                 
                        break;
                    }
                    case 2:     // Change account information: user name and email
                    {    	    
                        data="id1=itimer&id2=2&id3="+keyPrefix+encodedCredential+keySuffix;                 
                        break;
                    }
                    case 3:     // Send email verification
                    {    	    
                        data="id1=itimer&id2=3&id3="+keyPrefix+encodedCredential+keySuffix;                 
                        break;
                    }
                    case 4:     // Change password
                    {    	    
                        data="id1=itimer&id2=4&id3="+keyPrefix+encodedCredential+keySuffix;                
                        break;
                    }
                    case 5:     // Send reset password email
                    {    	    
                        data="id1=itimer&id2=5&id3="+keyPrefix+encodedCredential+keySuffix;                 
                        break;
                    }
                    case 6:     // Account delete
                    {    	    
                        data="id1=itimer&id2=6&id3="+keyPrefix+encodedCredential+keySuffix;                 
                        break;
                    }  
                }
                try
                {    	            
			        URL url=new URL(serverUrl+aspx);
			        httpConnection=(HttpURLConnection)url.openConnection();
			        // Connect timeout is 5 s and each read times out after 6 s. A timeout throws
			        // and ends in resultCode -1.
			        httpConnection.setConnectTimeout(5000);
			        httpConnection.setReadTimeout(6000);
			        // Enabling output makes HttpURLConnection send the body as a POST.
			        httpConnection.setDoOutput(true);
			        httpConnection.setRequestProperty("connection", "close");
			        OutputStreamWriter writer=new OutputStreamWriter(httpConnection.getOutputStream());
			        writer.write(data);
			        writer.flush();                            
			        writer.close();	
			        BufferedReader reader=new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));			            
			        // Only two lines are read: a status code, and for login a Base64 profile line.
			        final String line1=reader.readLine();
			        final String line2=reader.readLine();
                    reader.close();
					
					handler.post(new Runnable()
                    {
						public void run()
		    	        {
		    				try 
                            {
                                if(line1!=null && !line1.equals(""))
                                {
                                    // A non-numeric first line throws here, and the catch below
                                    // turns that into -1.
                                    int r=Integer.parseInt(line1);
                                    // Only code 2 with a second line carries profile data. Any
                                    // other code is stored as it is.
                                    if(r==2 && line2!=null)
                                    {
                                        byte[]b=Base64.decode(line2,Base64.DEFAULT);
                                        String line3=new String(b,"UTF-8");
                                        // split treats separator as a regex, and the decoded line
                                        // must give exactly five parts: name, uid, email, verified
                                        // flag and a summary.
                                        String[] cols=line3.split(separator);
                                        if(cols.length==5)
                                        {
                                            name=cols[0];
                                            uid=cols[1];
                                            email=cols[2];
                                            int emailV=Integer.parseInt(cols[3]);
                                            String summary=cols[4];
                                            emailVerified=(emailV==1);
                                            // A summary such as "2-1-0-4-100-200" gives ccdCount
                                            // 2, pmCount 1, pmProgressCount 0, pmNoteCount 4,
                                            // startTime 100 and endTime 200. Any other count of
                                            // parts leaves the old numbers.
                                            String[] counts=summary.split("-");
                                            if(counts.length==6)
                                            {
                                                ccdCount=Integer.parseInt(counts[0]);
                                                pmCount=Integer.parseInt(counts[1]);
                                                pmProgressCount=Integer.parseInt(counts[2]);
                                                pmNoteCount=Integer.parseInt(counts[3]);
                                                startTime=Long.parseLong(counts[4]);
                                                endTime=Long.parseLong(counts[5]);
                                            }
                                        }
                                    }
                                    // The code is set only after the profile fields, so when the
                                    // listener sees 2 the data is already complete.
                                    resultCode=r;
                                }
                                else
                                    resultCode=-1;
                            }			                            
                            catch(Exception e2)
                            {
                                try
                                {
                                    resultCode=-1;
                                }
                                catch(Exception e3)
                                {}
                            }
			            }
                    });
		    	}			            
			    catch(Exception e1)
                {
                    try
                    {
                        // Any failure while connecting, writing or reading posts -1, so the
                        // progress screen shows an error instead of waiting for the timeout.
                        handler.post(new Runnable()
                        {
                            public void run()
			                {
			                    try 
			                    {
			                        resultCode=-1;
			                    } 
			                    catch (Exception e) 
			                    {}
			                }
                        });
                    }                
                    catch(Exception e){}
			    }
		    	finally                        
			    {
                    // Disconnects on success and on failure alike.
                    if(httpConnection!=null)
                    {
                        httpConnection.disconnect();
                        httpConnection=null;
                    }
				}
            }
        }.start();
    }
    
    /**
     * Writes the login flag. When logged in it also writes uid, name, email, verification,
     * auto-login and expiry; when logged out it writes blanks, false and 0 in their place.
     */
    private void saveAccountPrefs()
    {
        SharedPreferences accPref=getSharedPreferences("MyTimerAcc", MODE_PRIVATE);
        long expiryFinal;
        SharedPreferences.Editor editor=accPref.edit();
        editor.putBoolean("UNPD1237",loggedIn);
        if(loggedIn)
        {
            editor.putString("UNPD1240",uid);
            editor.putString("UNKD1234",name);
            editor.putString("UNPD1236", email);
            editor.putBoolean("UNPD1239",emailVerified);
            editor.putBoolean("UNPD1241",autoLogin);
            expiryFinal=expiry;
        }
        else
        {
            editor.putString("UNPD1240","");
            editor.putString("UNKD1234","");
            editor.putString("UNPD1236", "");
            editor.putBoolean("UNPD1239",false);
            editor.putBoolean("UNPD1241",false);
            expiryFinal=0;
        }
        editor.putString("UNPD1238",String.valueOf(expiryFinal));
        // commit writes synchronously before openMainScreen starts the next activity.
        editor.commit();
    }
    
    
    /**
     * Empty input gives noBlank; otherwise the @ pattern check gives emailInvalid. A toast shows
     * the error and false is returned.
     */
    private boolean validateEmail(String email)
    {
        int errResource=0;
        if(email.equals(""))
            errResource=R.string.noBlank;
        else if(!isValidEmail(email))
            errResource=R.string.emailInvalid;
        else
            return true;   
        Toast.makeText( CLDAcc.this, getString(errResource), Toast.LENGTH_SHORT).show();
        return false;
    }    
    
    /**
     * Checks run in order: empty uid or password, disallowed uid characters, then uid longer than
     * 20. A uid of "john doe" fails the character check, and a 21-character alphanumeric uid fails
     * the length check.
     */
    private boolean validateUidPair(String uid, String password)
    {
        int errResource=0;
        if(uid.equals("") || password.equals(""))
            errResource=R.string.noBlank;
        else if(!isValidUid(uid))
            errResource=R.string.uidAllow;
        else if(uid.length()>20)
            errResource=R.string.uidLength;
        else
            return true;  
        String message=null;
        if(errResource==R.string.uidAllow)
        {
            // The allowed-character list is placed into the uidAllow message, one range per line.
            String allowedChars="\nA-Z\na-z\n0-9\n_-";
            message=String.format(getString(errResource),allowedChars);
        } 
        else
            message=getString(errResource);
        Toast.makeText( CLDAcc.this, message, Toast.LENGTH_SHORT).show();
        return false;
    }
    
    /**
     * Only non-emptiness is checked for the old password. The repeated new password must meet the
     * strength rule, and the two new entries must match; "abc123" and "abc124" fail with
     * pwdMisMatch.
     */
    private boolean validatePasswordChange(String input1, String input2, String input3)
    {
        int errResource=0;
        if(input1.equals("") || input2.equals("") || input3.equals(""))
            errResource=R.string.noBlank;
        else if(!isValidPassword(input3))
            errResource=R.string.invalidPwd;
        else if(!input2.equals(input3))
            errResource=R.string.pwdMisMatch;
        else
            return true;   
        Toast.makeText( CLDAcc.this, getString(errResource), Toast.LENGTH_SHORT).show();
        return false;        
    }
    
    /**
     * A blank name gives noBlank. An empty email passes because isValidEmail accepts an empty
     * string.
     */
    private boolean validateEmailPair(String name, String email)
    {
        int errResource=0;
        if(name.equals(""))
            errResource=R.string.noBlank;
        else if(!isValidEmail(email))
            errResource=R.string.emailInvalid;
        else
            return true;   
        Toast.makeText( CLDAcc.this, getString(errResource), Toast.LENGTH_SHORT).show();
        return false;
    }
    
    /**
     * Checks run in order: required fields, uid characters, uid length, email, password strength.
     * The first failure is the one shown. An empty email passes, so it is optional here.
     */
    private boolean validateRegistration(String name, String uid, String password, String email)
    {
        int errResource=0;
        if(name.equals("") || uid.equals("") || password.equals(""))
            errResource=R.string.noBlank;
        else if(!isValidUid(uid))
            errResource=R.string.uidAllow;
        else if(uid.length()>20)
            errResource=R.string.uidLength;
        else if(!isValidEmail(email))
            errResource=R.string.emailInvalid;
        else if(!isValidPassword(password))
            errResource=R.string.invalidPwd;
        else
            return true;        
        String message=null;
        if(errResource==R.string.uidAllow)
        {
            String allowedChars="\nA-Z\na-z\n0-9\n_-";
            message=String.format(getString(errResource),allowedChars);
        }
        else
            message=getString(errResource);
        Toast.makeText( CLDAcc.this, message, Toast.LENGTH_SHORT).show();
        return false;
    }
    
    private boolean isValidEmail(String email)
    {
        if(email.length()==0)
            return true;
        Pattern emailPattern=Pattern.compile(".+@.+");   
        Matcher emailMatcher=emailPattern.matcher(email);   
        return emailMatcher.matches(); 
    }
    
    /**
     * The * also accepts an empty uid, but every caller rejects empty input before calling this.
     */
    private boolean isValidUid(String uid)
    {
        if(uid.matches("^[a-zA-Z0-9_-]*$"))  //Allow Alphanumeric with Underscore and Hyphen
            return true;
        else
            return false;
    }
    
    /**
     * Needs at least 6 characters with at least one digit and one letter; \p{L} also accepts
     * non-Latin letters. "abc123" passes, while "abcdef" and "12345" fail.
     */
    private boolean isValidPassword(String password)
    {
        if(password.matches("^(?=.*[0-9])(?=.*[a-zA-Z\\p{L}]).{6,}$"))    //Minimum 6 characters, at least 1 letter and 1 number
            return true;
        else
            return false;
    }
    
    /**
     * With clear set, it resets the backup dates to "N/A" and the four counts to 0. Otherwise it
     * stores the counts from the last login reply and their dates, formatted.
     */
    @SuppressLint("SimpleDateFormat")
	private void saveAccountState(boolean clear)
    {
        SharedPreferences settings=prefs;
        SharedPreferences.Editor editor=settings.edit();
        if(clear)
        {
            editor.putString("cbudat3233","N/A");
            editor.putString("cexdt3233", "N/A");
            editor.putInt("intCCDCount",0);
            editor.putInt("intCPMCount",0);
            editor.putInt("intCPMProgressCount",0);
            editor.putInt("intCPMNoteCount",0);
        }
        else
        {
            // When all four counts are 0, there is nothing to date, so both dates read "N/A".
            if(ccdCount+pmCount+pmProgressCount+pmNoteCount==0)
            {
                editor.putString("cbudat3233","N/A");
                editor.putString("cexdt3233", "N/A");
            }
            else
            {
                Calendar updateTime= Calendar.getInstance();
                // The server sends seconds; multiplying by 1000 gives the milliseconds Calendar
                // expects, so 100 becomes 100000 ms.
                updateTime.setTimeInMillis(startTime*1000);
                // The pattern uses no Locale argument, so the month abbreviation follows the
                // default locale, which setLocale may have changed.
                SimpleDateFormat usFormat=new SimpleDateFormat("MMM dd  yyyy, HH:mm");
                String date=usFormat.format(updateTime.getTime());
                editor.putString("cbudat3233",date);
                updateTime.setTimeInMillis(endTime*1000);
                date=usFormat.format(updateTime.getTime());
                editor.putString("cexdt3233", date);
            }
            editor.putInt("intCCDCount", ccdCount);
            editor.putInt("intCPMCount",pmCount);
            editor.putInt("intCPMProgressCount",pmProgressCount);
            editor.putInt("intCPMNoteCount",pmNoteCount);
        }
        editor.commit();
    }
    
    /**
     * A single press of the back key goes through goBack. Auto-repeat events while the key is held
     * are passed on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        if (keyCode == KeyEvent.KEYCODE_BACK  && event.getRepeatCount() == 0) 
        {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
        
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    /**
     * Saves the account preferences, then starts MyTimer or BKRS depending on callFrom, with the
     * session password, language, dip and screen width, and finishes this activity.
     */
    private void openMainScreen()
    {
        Intent returnIntent=null;
        saveAccountPrefs();
        // The else covers only the next statement. The putExtra lines after it run for both
        // targets.
        if(callFrom==0)
            returnIntent=new Intent(getApplicationContext(),MyTimer.class);
            else
            returnIntent=new Intent(getApplicationContext(),BKRS.class);
            returnIntent.putExtra("SD","CLDA");
            returnIntent.putExtra("UNPD1235",password);
        returnIntent.putExtra("strLang",language);
        returnIntent.putExtra("intpxOfDIP",dip);
        returnIntent.putExtra("SW1",screenWidth);
        startActivity(returnIntent);
        finish();
    }
    
    /**
     * The code "c" maps to simplified Chinese; any other code becomes a plain Locale of that
     * language.
     */
    private void setLocale(String lang)
	{
		Locale myLocale=new Locale(lang);
		if(lang.equals("c"))
        {
		    myLocale=Locale.SIMPLIFIED_CHINESE;
        }
            
		Resources res=getApplicationContext().getResources();
		DisplayMetrics dm=res.getDisplayMetrics();
		Configuration conf=null;
		// myLocale is always set above, so this block always runs.
		if(myLocale!=null)
		{
			Locale.setDefault(myLocale);
			conf=new Configuration();
			conf.locale=myLocale;
			// Updates the application resources and the default locale, so later getString calls
			// return the chosen language.
			res.updateConfiguration(conf, dm);
		} 
	}
}
