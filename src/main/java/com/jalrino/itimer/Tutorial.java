/*
 * Shows a six-page illustrated walkthrough inside a scroll view, moving between pages with
 * previous and next buttons or horizontal flings. Each page builder creates a fresh vertical
 * layout, stores it in pageLayout and returns it. The navigation methods clear the scroll view,
 * pick a builder from pageIndex, attach slide animations and scroll back to the top. Moving past
 * the last page, or pressing back, starts MyTimer and finishes this screen. Touches go to the
 * normal view hierarchy first and then to a gesture detector, while a separate listener on the
 * scroll view hides a scroll hint image once the finger has moved more than 360 px downward in
 * total.
 */
package com.jalrino.itimer;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public class Tutorial extends LocalizedActivity implements GestureDetector.OnGestureListener {
	/**
	 * Current page, 1-based. Navigation keeps it between 1 and pageCount, and the welcome page is
	 * 1.
	 */
	private int pageIndex=1;
	private int pageCount=6; //number of tutorial pages
	private ScrollView scrollView;
	/**
	 * Root of the page now shown. Each build method replaces it, and it is null until onCreate
	 * builds the welcome page, which is what the null checks in the navigation methods guard
	 * against.
	 */
	LinearLayout pageLayout;
	/**
	 * Also used as the text color of the two arrow buttons.
	 */
	int backgroundColor=Color.WHITE;
	private int textColor=Color.BLACK;
	/**
	 * Pixels per density-independent unit, read from the "intpxOfDIP" extra and passed back to
	 * MyTimer. It scales the 8-unit margins.
	 */
	private int dipScale=1;
	/**
	 * Screen width less 10, from the "scrS" extra. Each arrow button gets half of it, and values
	 * below 1 fall back to 200.
	 */
	private int buttonBaseWidth=0;
	private int baseTextSize=20;
	private int titleTextSize=30;
	/**
	 * Running total of downward finger movement in pixels, compared with 360 to hide the scroll
	 * hint.
	 */
	private int scrollOffset=0;
	GestureDetector gestureDetector;
	ImageView scrollImage;
	/**
	 * One params object shared by every view on every page, so its margins apply throughout the
	 * tutorial.
	 */
	LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * Starts MyTimer with type 11 and the dip scale, then finishes so the tutorial does not stay
	 * beneath it. Used both after the last page and for the back key.
	 */
	private void openTimerActivity(){
		Intent openTimerIntent=new Intent(getApplicationContext(), MyTimer.class);
		openTimerIntent.putExtra("type", (byte)11);
		openTimerIntent.putExtra("intpxOfDIP", dipScale);
		startActivity(openTimerIntent);
		finish();
	}
	/**
	 * Builds a Locale from the language code, sets it as the JVM default and pushes it into the
	 * application resources, so later getString calls return that language.
	 */
	private void setAppLocale(String language){
		Locale locale=new Locale(language);
		// "c" selects simplified Chinese
		if(language.equals("c")){
			locale=Locale.SIMPLIFIED_CHINESE;
		}
		if(locale!=null){
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			Resources resources=getApplicationContext().getResources();
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_t);
		// Runs before the extras are read, so these margins use dipScale's initial value 1, giving
		// 8 px on each side.
		layoutParams.setMargins(8*dipScale,8*dipScale,8*dipScale,8*dipScale);
		String targetLanguage="";
		Intent intent=getIntent();
		Bundle inputs;
		if(intent!=null){
			inputs=intent.getExtras();
		}else {
			inputs=null;
		}
		if(inputs!=null){
			dipScale=inputs.getInt("intpxOfDIP");
			// A missing "scrS" reads as 0, giving -10 here. The width check below then substitutes
			// 200.
			buttonBaseWidth=inputs.getInt("scrS")-10;
			final int screenOrientation=inputs.getInt("ori");
			targetLanguage=inputs.getString("strLang");
			// The language is applied only when "ori" is 11. Any other value keeps the current
			// locale.
			if(targetLanguage!=null && screenOrientation==11){
				setAppLocale(targetLanguage);
			}
		}
		scrollImage=findViewById(R.id.imgScroll);
		
		scrollView=findViewById(R.id.lo1);
		scrollView.setBackgroundColor(backgroundColor);
		scrollView.setScrollbarFadingEnabled(false);
		scrollView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN records the Y where a drag starts, and each ACTION_MOVE compares its
				// Y with the last one. Only downward changes add to scrollOffset, and once the
				// total passes 360 the scroll hint image is hidden.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {	
				case MotionEvent.ACTION_MOVE:
				     // A start Y of zero counts as no recorded touch down, so moves are ignored
				     // until ACTION_DOWN has set it.
				     if(downTouchY!=0){
				    	 lastTouchY=(int)event.getY();
				    	 int yChange=lastTouchY-downTouchY;
				    	 if(yChange>0){
				    		 scrollOffset+=yChange;
				    		 if(scrollOffset>360){
				    			 scrollImage.setVisibility(ImageView.INVISIBLE);
				    		 }
				    	 }
				    	 // Moving the reference point makes each move count only the change since
				    	 // the previous event. For example, a down at 100 followed by moves at 150
				    	 // and 130 adds 50 and then nothing, because the -20 is skipped.
				    	 downTouchY=lastTouchY;
				     }
				break;
				case MotionEvent.ACTION_DOWN:
					downTouchY=(int) event.getY();
					break;
				}
				// Returning false leaves the event unconsumed, so the scroll view still scrolls
				// normally.
				return false;
			}
		});
		LinearLayout lo2=findViewById(R.id.lo2);
		lo2.setBackgroundColor(backgroundColor);
		// Both arrow buttons share one style: no padding, 28sp bold monospace arrows, and text in
		// the background color.
		nextButton=new Button(this);
		nextButton.setText(">");
		nextButton.setPadding(0, 0, 0, 0);
		nextButton.setTextSize(28);
		nextButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		nextButton.setTextColor(backgroundColor);
		nextButton.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
		previousButton=new Button(this);
		previousButton.setText("<");
		previousButton.setPadding(0, 0, 0, 0);
		previousButton.setTextSize(28);
		previousButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		previousButton.setTextColor(backgroundColor);
		previousButton.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
		nextButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showNextPage();
			}
		});
		previousButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showPreviousPage();
			}
		});
		// Example: "scrS" 410 gives a width of 400 and buttons of 200 px each. With no width
		// passed, 200 gives buttons of 100 px each.
		if(buttonBaseWidth<1){
			buttonBaseWidth=200;
		}
		previousButton.setWidth(buttonBaseWidth/2);
		nextButton.setWidth(buttonBaseWidth/2);
		// Only the second button gets a left margin, which spaces it from the first.
		LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setMargins(8*dipScale,0,0,0);
		lo2.addView(previousButton);
		lo2.addView(nextButton,layout);
		// Page 1 is built here. Later pages are built on demand by the navigation methods.
		scrollView.addView(buildWelcomePage());
		// The activity itself is the listener, and only onFling acts on gestures.
		gestureDetector=new GestureDetector(this);
	}
	private Button nextButton;
	private Button previousButton;
	private int downTouchY;
	private int lastTouchY;
	/**
	 * Dispatches to the view hierarchy first so buttons and scrolling still work, then feeds the
	 * same event to the gesture detector and returns its result.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}
	
	/**
	 * Shared by all four slides: 230 ms with an accelerating curve.
	 */
	private Animation applyAnimationStyle(Animation animation){
		animation.setDuration(230);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}
	/**
	 * The slides move by whole parent widths along X only: 1.0 is one width to the right and -1.0
	 * one width to the left.
	 */
	private Animation slideInFromRight(){
		return applyAnimationStyle(new TranslateAnimation
				(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 
						0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, 
						Animation.RELATIVE_TO_PARENT, 0.0f));
	}
	private Animation slideOutToRight(){
		return applyAnimationStyle(new TranslateAnimation
				(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 
						1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, 
						Animation.RELATIVE_TO_PARENT, 0.0f));
	}
	private Animation slideInFromLeft(){
		return applyAnimationStyle(new TranslateAnimation
				(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 
						0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, 
						Animation.RELATIVE_TO_PARENT, 0.0f));
	}
	private Animation slideOutToLeft(){
		return applyAnimationStyle(new TranslateAnimation
				(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 
						-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, 
						Animation.RELATIVE_TO_PARENT, 0.0f));
	}
	/**
	 * Does nothing on page 1 or before any page exists. Otherwise it steps back one page and
	 * rebuilds it, so earlier pages come back freshly built rather than restored.
	 */
	private void showPreviousPage(){
		if(pageLayout==null){
			return;
		}
		if(pageIndex==1){
			return;
		}
		// The slide-out is set on the outgoing layout before the builder below overwrites
		// pageLayout with the new page.
		pageLayout.setAnimation(slideOutToRight());
		scrollView.removeAllViews();
		if(pageIndex>1){
			pageIndex-=1;
		}else {
			previousButton.setEnabled(false);
		}
		// Returning to page 1 disables the previous button again, and showNextPage re-enables it.
		if(pageIndex==1){
			scrollView.addView(buildWelcomePage());
			previousButton.setEnabled(false);
		}else if(pageIndex==2){
			scrollView.addView(buildTimerPage());
		}else if(pageIndex==3){
			scrollView.addView(buildObjectPage());
		}else if(pageIndex==4){
			scrollView.addView(buildAnalysisPage());
		}else if(pageIndex==5){
			scrollView.addView(buildSysClockPage());
		}else if(pageIndex==6){
			scrollView.addView(buildSyncPage());
		}
		// Entering from the left matches a backward move, mirroring showNextPage.
		pageLayout.setAnimation(slideInFromLeft());
		// Scrolling to the top waits 300 ms, past the 230 ms slide, so the new page starts at its
		// top rather than at the old scroll position.
		scrollView.postDelayed(new Runnable() {
		    public void run() {
		    	scrollView.fullScroll(View.FOCUS_UP);
		    }
		}, 300);
	}
	/**
	 * Advances one page while below pageCount; on the last page the next action leaves the
	 * tutorial. For example, from page 5 pageIndex becomes 6 and the sync page is shown, while
	 * from page 6 MyTimer opens.
	 */
	private void showNextPage(){
		if(pageLayout==null){
			return;
		}
		if(pageIndex<pageCount){
			pageIndex+=1;
			pageLayout.setAnimation(slideOutToLeft());
			scrollView.removeAllViews();
			if(pageIndex==2){
				scrollView.addView(buildTimerPage());
			}else if(pageIndex==3){
				scrollView.addView(buildObjectPage());
			}else if(pageIndex==4){
				scrollView.addView(buildAnalysisPage());
			}else if(pageIndex==5){
				scrollView.addView(buildSysClockPage());
			}else if(pageIndex==6){
				scrollView.addView(buildSyncPage());
			}
			pageLayout.setAnimation(slideInFromRight());
			scrollView.postDelayed(new Runnable() {
			    public void run() {
			    	scrollView.fullScroll(View.FOCUS_UP);
			    }
			}, 300);
			// Any page past the first can go back.
			previousButton.setEnabled(true);
		}else {
			openTimerActivity();
		}
	}
	/**
	 * Welcome page: a title at 30, an intro at 18, a feature heading at 22 and a bulleted feature
	 * list. It also has the control bar image with a numbered list of the four sections, followed
	 * by a swipe hint image.
	 */
	private LinearLayout buildWelcomePage(){
		pageLayout=new LinearLayout(this);
		pageLayout.setBackgroundColor(backgroundColor);
		pageLayout.setOrientation(LinearLayout.VERTICAL);
		TextView textEntriy;
		textEntriy=new TextView(this);
		textEntriy.setTextSize(titleTextSize);
		textEntriy.setText(getString(R.string.welcome));
		textEntriy.setTextColor(textColor);
		
		TextView txt=new TextView(this);
		txt.setTextSize(baseTextSize-2);
		txt.setText(getString(R.string.mainIntro)+"\n");
		txt.setTextColor(textColor);
		
		TextView txt2=new TextView(this);
		txt2.setTextSize(baseTextSize+2);
		txt2.setText(getString(R.string.mainFeature));
		txt2.setTextColor(textColor);
			
		// Each bullet is a U+2022 character with spaces around it, and blank lines separate the
		// items.
		String featureString=
				" "+"\u2022"+" " +getString(R.string.mainFeature1)+"\n\n "+
			    "\u2022"+" " +getString(R.string.mainFeature2)+"\n\n "+
				"\u2022"+" " +getString(R.string.mainFeature3)+"\n\n "+
				"\u2022"+" " +getString(R.string.mainFeature4)+"\n\n "+
				"\u2022"+" " +getString(R.string.mainFeature5)+"\n";
		TextView featureText=new TextView(this);
		featureText.setTextSize(baseTextSize-2);
		featureText.setText(featureString);
		featureText.setTextColor(textColor);
		
		TextView txt3=new TextView(this);
		txt3.setTextSize(baseTextSize);
		txt3.setText(getString(R.string.mcontrol));
		txt3.setTextColor(textColor);
		
		ImageView mainBarImg=new ImageView(this);		
		mainBarImg.setImageResource(R.drawable.mainbar);
		// featureString is reused here for the numbered list of the four sections that the
		// following pages cover, followed by the swipe hint text.
		featureString=" 1. "+getString(R.string.mainFeatureA)+"\n"
		+" 2. "+getString(R.string.mainFeatureB)+"\n"
		+" 3. "+getString(R.string.mainFeatureC)+"\n"
		+" 4. "+getString(R.string.mainFeatureD)+"\n\n\n"
		+ getString(R.string.swipeIntro);
		
		TextView controlText=new TextView(this);
		controlText.setTextSize(baseTextSize-2);
		controlText.setText(featureString);
		controlText.setTextColor(textColor);
		
		ImageView swipeImg=new ImageView(this);		
		swipeImg.setImageResource(R.drawable.ic_launcher_sw);
		
		pageLayout.addView(textEntriy,layoutParams);
		
		pageLayout.addView(txt,layoutParams);
		pageLayout.addView(txt2,layoutParams);
		pageLayout.addView(featureText,layoutParams);
		pageLayout.addView(txt3,layoutParams);
		pageLayout.addView(mainBarImg,layoutParams);
		pageLayout.addView(controlText,layoutParams);
		pageLayout.addView(swipeImg,layoutParams);
		return pageLayout;
	}
	/**
	 * Timer page: a screenshot with a nine-item numbered key to its controls, then the settings
	 * heading and a second screenshot.
	 */
	private LinearLayout buildTimerPage(){
		pageLayout=new LinearLayout(this);
		pageLayout.setBackgroundColor(backgroundColor);
		pageLayout.setOrientation(LinearLayout.VERTICAL);
		TextView textEntriy;
		textEntriy=new TextView(this);
		textEntriy.setTextSize(titleTextSize);
		textEntriy.setText(getString(R.string.mainFeatureA));
		textEntriy.setTextColor(textColor);
		
		ImageView imageViewer=new ImageView(this);
		imageViewer.setImageResource(R.drawable.p1);
		String entryString1="\n"+ " 1. "+getString(R.string.startstop)+"\n"
				+"    "+getString(R.string.msgStrSP1)+"\n"
				+"    "+getString(R.string.msgStrSP2)+"\n\n"
				+" 2. "+getString(R.string.segmentTC)+"\n"
				+" 3. "+getString(R.string.countup)+" / "+getString(R.string.countdown)+"\n"
				+" 4. "+getString(R.string.segmentTR)+"\n"
				+" 5. "+getString(R.string.timepreset)+"\n"
				+" 6. "+getString(R.string.resetSav)+"\n"
				+" 7. "+getString(R.string.mainSettingO)+"\n"
				+" 8. "+getString(R.string.time)+"\n"
				+" 9. "+getString(R.string.timerstatus)+"\n";
		TextView textEntriy2=new TextView(this);
		textEntriy2.setTextSize(baseTextSize-2);
		textEntriy2.setText(entryString1);
		textEntriy2.setTextColor(textColor);
		
		TextView textEntry3=new TextView(this);
		textEntry3.setTextSize(baseTextSize);
		textEntry3.setText(getString(R.string.mainSetting));
		textEntry3.setTextColor(textColor);
		
		ImageView imageViewer2=new ImageView(this);
		imageViewer2.setImageResource(R.drawable.p5);
				
		pageLayout.addView(textEntriy,layoutParams);
		
		pageLayout.addView(imageViewer,layoutParams);
		pageLayout.addView(textEntriy2,layoutParams);
		pageLayout.addView(textEntry3,layoutParams);
		pageLayout.addView(imageViewer2,layoutParams);
		return pageLayout;
	}
	/**
	 * Timer object page: a screenshot and a numbered key, then the settings heading with a
	 * bulleted list of its options.
	 */
	private LinearLayout buildObjectPage(){
		pageLayout=new LinearLayout(this);
		pageLayout.setBackgroundColor(backgroundColor);
		pageLayout.setOrientation(LinearLayout.VERTICAL);
		TextView textEntriy;
		textEntriy=new TextView(this);
		textEntriy.setTextSize(titleTextSize);
		textEntriy.setText(getString(R.string.mainFeatureB));
		textEntriy.setTextColor(textColor);
		
		ImageView imageViewer=new ImageView(this);
		imageViewer.setImageResource(R.drawable.p2);
		String entryString1=
				"\n"+ " 1. "+getString(R.string.timerObject)+"\n"
				+" 2. "+getString(R.string.timename)+"\n"
				+" 3. "+getString(R.string.resetSav2)+"\n"
				+" 4. "+getString(R.string.mainSettingO2)+"\n"
				+" 5. "+getString(R.string.addtimer)+"\n"
				+" 6. "+getString(R.string.time)+"\n";
		
		TextView textEntriy2=new TextView(this);
		textEntriy2.setTextSize(baseTextSize-2);
		textEntriy2.setText(entryString1);
		textEntriy2.setTextColor(textColor);
		
		TextView textEntry3=new TextView(this);
		textEntry3.setTextSize(baseTextSize);
		textEntry3.setText(getString(R.string.mainSettingO2));
		textEntry3.setTextColor(textColor);
		
		entryString1=
				" "+"\u2022"+" "+getString(R.string.setEvDateTime)+"\n "
				+"\u2022"+" "+getString(R.string.btChangeTitle)+"\n "
				+"\u2022"+" "+getString(R.string.changeColorT)+"\n "
				+"\u2022"+" "+getString(R.string.changeColor)+"\n "
				+"\u2022"+" "+getString(R.string.btDelTimer)+"\n";
		
		TextView textEntry4=new TextView(this);
		textEntry4.setTextSize(baseTextSize-2);
		textEntry4.setText(entryString1);
		textEntry4.setTextColor(textColor);
				
		pageLayout.addView(textEntriy,layoutParams);
		
		pageLayout.addView(imageViewer,layoutParams);
		pageLayout.addView(textEntriy2,layoutParams);
		pageLayout.addView(textEntry3,layoutParams);
		pageLayout.addView(textEntry4,layoutParams);
		return pageLayout;
	}
	/**
	 * Analysis page: the same structure as the object page, with an eight-item key and its own
	 * option list.
	 */
	private LinearLayout buildAnalysisPage(){
		pageLayout=new LinearLayout(this);
		pageLayout.setBackgroundColor(backgroundColor);
		pageLayout.setOrientation(LinearLayout.VERTICAL);
		TextView textEntriy;
		textEntriy=new TextView(this);
		textEntriy.setTextSize(titleTextSize);
		textEntriy.setText(getString(R.string.mainFeatureC));
		textEntriy.setTextColor(textColor);
		
		ImageView imageViewer=new ImageView(this);
		imageViewer.setImageResource(R.drawable.p3);
		String entryString1=
				"\n"+ " 1. "+getString(R.string.timerObject)+"\n"
				+" 2. "+getString(R.string.time)+"\n"
				+" 3. "+getString(R.string.mainSettingO2)+"\n"
				+" 4. "+getString(R.string.resetSav)+"\n"
				+" 5. "+getString(R.string.startstop)+"\n"
				+"    "+getString(R.string.msgStrSP1)+"\n"
				+"    "+getString(R.string.msgStrSP2)+"\n\n"
				+" 6. "+getString(R.string.addtimer)+"\n"
				+" 7. "+getString(R.string.startAllT)+"\n"
				+" 8. "+getString(R.string.stopAllT)+"\n";
		TextView textEntriy2=new TextView(this);
		textEntriy2.setTextSize(baseTextSize-2);
		textEntriy2.setText(entryString1);
		textEntriy2.setTextColor(textColor);
		
		TextView textEntry3=new TextView(this);
		textEntry3.setTextSize(baseTextSize);
		textEntry3.setText(getString(R.string.mainSettingO2));
		textEntry3.setTextColor(textColor);
		
		String entryString3=
				" "+"\u2022"+" "+getString(R.string.pmRegisterA)+"\n "
				+"\u2022"+" "+getString(R.string.btAnalysis)+"\n "
				+"\u2022"+" "+getString(R.string.btChangeTitle)+"\n "
				+"\u2022"+" "+getString(R.string.changeColorT)+"\n "
				+"\u2022"+" "+getString(R.string.changeColor)+"\n "
				+"\u2022"+" "+getString(R.string.btDelTimer)+"\n";
		
		TextView textEntry4=new TextView(this);
		textEntry4.setTextSize(baseTextSize-2);
		textEntry4.setText(entryString3);
		textEntry4.setTextColor(textColor);
				
		pageLayout.addView(textEntriy,layoutParams);
		
		pageLayout.addView(imageViewer,layoutParams);
		pageLayout.addView(textEntriy2,layoutParams);
		pageLayout.addView(textEntry3,layoutParams);
		pageLayout.addView(textEntry4,layoutParams);
		return pageLayout;
	}
	/**
	 * System clock page: a title, a screenshot and a short numbered explanation.
	 */
	private LinearLayout buildSysClockPage(){
		pageLayout=new LinearLayout(this);
		pageLayout.setBackgroundColor(backgroundColor);
		pageLayout.setOrientation(LinearLayout.VERTICAL);
		TextView textEntriy;
		textEntriy=new TextView(this);
		textEntriy.setTextSize(titleTextSize);
		textEntriy.setText(getString(R.string.mainFeatureD));
		textEntriy.setTextColor(textColor);
		
		ImageView imageViewer=new ImageView(this);
		imageViewer.setImageResource(R.drawable.p4);
				
		String entryString1="\n" 
				+ " 1. "+getString(R.string.mainFeatureD)+"\n"
				+ " 2. "+getString(R.string.sysClockDelta)+"\n"
				+ "    "+getString(R.string.sysClockDelta2)+"\n";
		TextView textEntriy2=new TextView(this);
		textEntriy2.setTextSize(baseTextSize-2);
		textEntriy2.setText(entryString1);
		textEntriy2.setTextColor(textColor);
		
				
		pageLayout.addView(textEntriy,layoutParams);
		
		pageLayout.addView(imageViewer,layoutParams);
		pageLayout.addView(textEntriy2,layoutParams);
		return pageLayout;
	}
	/**
	 * Last page: a notice title, a sync image and three paragraphs separated by blank lines.
	 */
	private LinearLayout buildSyncPage(){
		pageLayout=new LinearLayout(this);
		pageLayout.setBackgroundColor(backgroundColor);
		pageLayout.setOrientation(LinearLayout.VERTICAL);
		TextView textEntriy;
		textEntriy=new TextView(this);
		textEntriy.setTextSize(titleTextSize);
		textEntriy.setText(getString(R.string.importantNotice));
		textEntriy.setTextColor(textColor);
		
		ImageView imageViewer=new ImageView(this);
		imageViewer.setImageResource(R.drawable.sync_t);
				
		String entryString1="\n" + getString(R.string.nwSyncIntro) + "\n\n" + getString(R.string.importantNotice1) + "\n\n" + getString(R.string.importantNotice2);
		TextView textEntriy2=new TextView(this);
		textEntriy2.setTextSize(baseTextSize-2);
		textEntriy2.setText(entryString1);
		textEntriy2.setTextColor(textColor);
		
				
		pageLayout.addView(textEntriy,layoutParams);
		
		pageLayout.addView(imageViewer,layoutParams);
		pageLayout.addView(textEntriy2,layoutParams);
		return pageLayout;
	}
	/**
	 * Back on its first key event opens MyTimer instead of simply closing the screen. Repeated
	 * back events fall through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			openTimerActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		  return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A fling counts only when it is mostly horizontal, with X speed over twice Y speed and
		// beyond 200 px per second in either direction. For example, vx -600 and vy 100 give 200 <
		// 600, and -600 < -200, so a leftward fling shows the next page. A rightward fling shows
		// the previous page.
		if(Math.abs(velocityY*2)<Math.abs(velocityX)){
			if(velocityX<-200){
				showNextPage();
			}else if(velocityX>200){
				showPreviousPage();
			}
		}
		return false;
	}
	
}
