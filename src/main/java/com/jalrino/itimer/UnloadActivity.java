/*
 * Shows a small settings panel and returns to MyTimer with a type code and a value. The incoming
 * "type" decides the content: type 1 adds a language picker whose choice becomes the value and is
 * saved to shared preferences on OK. The OK button sends back the received type, while back sends
 * type 0 and skips saving. Extras also set the background color, a requested screen orientation
 * and the UI language.
 */
package com.jalrino.itimer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

public class UnloadActivity extends LocalizedActivity {
	private LinearLayout contentLayout;
	/**
	 * Type code from the intent, sent back to MyTimer unchanged unless back is pressed.
	 */
	private byte returnType=0;
	private int backgroundColor=0;
	/**
	 * Spinner position 0 to 13, where 0 is the automatic entry. It is sent back as the value and
	 * saved for type 1.
	 */
	private byte languageIndex=0;
	/**
	 * Adds a title, a one-pixel white rule and a spinner listing the automatic choice plus 13
	 * languages, preselected at languageIndex. Each selection updates languageIndex immediately,
	 * so OK sends whatever is showing.
	 */
	private void buildLanguagePicker() {
		final Spinner spinner = new Spinner(this);
		String[] items = new String[] {getString(R.string.autoL), 
				getString(R.string.en), 
				getString(R.string.de),getString(R.string.es),getString(R.string.fr),
				getString(R.string.it),getString(R.string.ja),getString(R.string.ko),
				getString(R.string.pt),getString(R.string.ru),getString(R.string.ro),
				getString(R.string.tr),getString(R.string.zh),getString(R.string.zhcn)};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.layout2, items);		
		spinner.setAdapter(adapter);
		spinner.setSelection(languageIndex);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				languageIndex=(byte)position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});		
		View lineBar=new View(this);
		lineBar.setBackgroundColor(Color.WHITE);
		
		TextView title=new TextView(this);
		title.setText(getString(R.string.LLang));
		title.setTextSize(25);
		title.setTextColor(Color.BLACK);
		contentLayout.addView(title);
		contentLayout.addView(lineBar,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,1));
		contentLayout.addView(spinner);
	}

	/**
	 * The same locale switch as in Tutorial but without the special code: it sets the default and
	 * updates the application resources.
	 */
	private void setAppLocale(String language){
		Locale locale=new Locale(language);
		if(locale!=null){
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			Resources resources=getApplicationContext().getResources();
			resources.updateConfiguration(config, resources.getDisplayMetrics());		
		}
	}
	/**
	 * For type 1 the choice is written synchronously with commit under "btyLang" before leaving.
	 * MyTimer then receives the type and the index as byte extras, and this activity finishes.
	 */
	private void returnToTimer() {
		if(returnType==1){
			SharedPreferences.Editor dataEditor=getSharedPreferences("MyTimer", MODE_PRIVATE).edit();
			dataEditor.putInt("btyLang", languageIndex);
			dataEditor.commit();
		}
		Intent returnIntent=new Intent(getApplicationContext(),MyTimer.class);
		returnIntent.putExtra("type", returnType);
		returnIntent.putExtra("value", languageIndex);
		// return data to MyTimer Activity
		startActivity(returnIntent);
		finish();
	}

	/**
	 * Back reports type 0, so the preference write in returnToTimer is skipped.
	 */
	@Override
	public void onBackPressed() { 
		returnType = 0;
		returnToTimer();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_reset);
		contentLayout=findViewById(R.id.lo1);
		Intent intent=getIntent();
		Bundle inputs;
		if(intent!=null){
			inputs=intent.getExtras();
		}else{
			inputs=null;
		}
		if(inputs!=null){
		    returnType=inputs.getByte("type");
		    languageIndex=inputs.getByte("value");
			backgroundColor=inputs.getInt("bgc");
			int requestCodeOfSMInput=inputs.getInt("ori");
			// Codes 0 to 3 lock portrait, landscape, reverse portrait or reverse landscape. Other
			// codes, including 11, leave the orientation alone.
			switch(requestCodeOfSMInput){
			case 0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case 3:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			default:
				break;
			}
			String applocale=inputs.getString("strLang");
			// Code 11 is also the only one for which a passed language is applied.
			if(applocale!=null && requestCodeOfSMInput==11){
				setAppLocale(applocale);
			}
		}else{
			// Without extras the panel uses a dark green background and the type stays 0.
			backgroundColor=Color.parseColor("#006400");
		}
		contentLayout.setBackgroundColor(backgroundColor);
		if(returnType==1){
			buildLanguagePicker();
		}else if(returnType!=2 && returnType!=3){
			switch(returnType){
			}		
		}
		// The OK button is added after any type-specific content, so it ends the list.
		Button buttonOK=new Button(this);
		buttonOK.setText(getString(R.string.btOk));
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnToTimer();
			}
		});
		contentLayout.addView(buttonOK);
	}
}
