/*
 * Full-screen splash that places the logo text about a quarter of the way down and, on any tap of
 * its frame, opens Tutorial and finishes itself.
 */
package com.jalrino.itimer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TutorialCV extends LocalizedActivity implements View.OnClickListener{
	int screenWidth;
	int screenHeight;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tcv);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);   
		TextView logoTxt=findViewById(R.id.cvLogo);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = display.getWidth();  
		screenHeight = display.getHeight(); 
		double logoOffsetRatio=3.8;
		// The top padding is the height divided by 3.8, so a 1900 px screen gives 500 px.
		logoTxt.setPadding(10,(int)(screenHeight/logoOffsetRatio), 0, 0); 
		FrameLayout splashLayout=findViewById(R.id.frame1);
		splashLayout.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		Intent openTutorialIntent=new Intent(getApplicationContext(), Tutorial.class);
		// Passes a light blue background, the screen size and "ori" 11, which is the value for
		// which Tutorial applies a passed language.
		openTutorialIntent.putExtra("bgc", 0xFF85C1FF);//85c1ff
		openTutorialIntent.putExtra("scH",screenHeight);
		openTutorialIntent.putExtra("scW",screenWidth);
		openTutorialIntent.putExtra("ori",11);
		startActivity(openTutorialIntent);
		finish();
	}
}
