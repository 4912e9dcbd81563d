/*
 * Picks slide directions by comparing the newly selected tab index with the previous one, then
 * records the new index in lastTab. The rest of onTabChanged reads lastTab to restore a hidden tab
 * widget, start or stop GPS, fade a tab layout and move the loaded ad view. The constructor
 * records the tab host's current view as the first outgoing view.
 */
package com.jalrino.itimer;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;

/**
 * Listens for tab changes and slides the old and new tab contents in the direction of travel. It
 * also keeps the tab widget, GPS clock state and pending ad view of the owning MyTimer in step with
 * the selected tab.
 */
public class TabSwitchAnimator implements TabHost.OnTabChangeListener 
{
    private View previousView;
    private View currentView;
    private TabHost tabHost;
    /**
     * Starts at 0, the first tab, until the first change.
     */
    private int lastTab;
    private MyTimer timer;			
	
	/**
	 * Moves in from one parent width to the right; the other three slides mirror this with
	 * opposite signs.
	 */
	private Animation slideInFromRight()
	{
   		Animation slide = new TranslateAnimation(
		        Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
		            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		    );

   		return applyTabAnimation(slide);
	}
	
	private Animation slideOutToRight()
	{
   		Animation slide = new TranslateAnimation(
		        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
		            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		    );

   		return applyTabAnimation(slide);
	}

	private Animation slideInFromLeft()
	{
   		Animation slide = new TranslateAnimation(
		        Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
		            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		    );

   		return applyTabAnimation(slide);
	}
	
	private Animation slideOutToLeft()
	{
		Animation slide = new TranslateAnimation(
		        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
		            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		    );
		
   		return applyTabAnimation(slide);
	}
	
	private Animation applyTabAnimation(Animation anim)
	{
		// Every slide lasts 240 ms and speeds up toward its end.
		anim.setDuration(240);
	    anim.setInterpolator(new AccelerateInterpolator());
	    
	    return anim;
	}
	
	private Animation createFadeAnimation()
	{
		Animation alphaAnim =  new AlphaAnimation(0.1f, 0.8f);
		
	    alphaAnim.setDuration(1500);  
	    alphaAnim.setInterpolator(new LinearInterpolator());
	    // Keeps the final 0.8 alpha after the 1500 ms fade instead of jumping back.
	    alphaAnim.setFillAfter(true);  
	    
	    return alphaAnim;
	}	
	
   	public TabSwitchAnimator (Context context, TabHost tabHost)
	{    
		this.tabHost     = tabHost;  
		// The context must be a MyTimer; any other context throws ClassCastException here.
		this.timer = (MyTimer)context;
	    previousView = tabHost.getCurrentView();
   	}
   	
    public void onTabChanged(String newTabId)
    {     
        currentView = tabHost.getCurrentView();

        //different direction swipe for forward and backward animation
        if (tabHost.getCurrentTab() > lastTab)
        {
            previousView.setAnimation(slideOutToLeft());
            currentView.setAnimation(slideInFromRight());
        }
        else {
            previousView.setAnimation(slideOutToRight());
            currentView.setAnimation(slideInFromLeft());
        }
	    // The new view becomes the outgoing view for the next change.
	    previousView = currentView;
	    
	    //actively recover unavailable tabWidget
	    lastTab = tabHost.getCurrentTab();

        // Only tab 1 shows a hidden tab widget again and animates it with R.anim.sd.
        if (lastTab == 1 && !tabHost.getTabWidget().isShown())
        {
        	tabHost.getTabWidget().setVisibility(View.VISIBLE);

			View viewToAnimate = tabHost.getTabWidget();
		    Animation anim = AnimationUtils.loadAnimation(timer, R.anim.sd);
		    if (anim != null)
		    {
		    	anim.reset();
		    	if (viewToAnimate != null)
		    	{
		    		viewToAnimate.clearAnimation();
			    	viewToAnimate.startAnimation(anim);
		    	}
		    }
        }               

        // Tab index 3 holds the GPS clock. Entering it asks for GPS updates; leaving it stops them.
        if (lastTab == 3)
        {   
        	timer.wantGps = true;
        	// Permission is requested only when GPS is not already active.
        	if (!timer.gpsActive)
        		timer.checkLocationPermission();
        }
        else
        {
        	timer.stopGps();
        	timer.wantGps = false;
        }
        
        if (lastTab == 1)
        	timer.tab2Layout.setAnimation(createFadeAnimation());
        else if (lastTab == 2)
        	timer.tab3Layout.setAnimation(createFadeAnimation());

        // check for pending and eliminate old view, and display pending view into current tab
        if (timer.adLoaded && timer.adWebView != null)
        {
	        // Both layouts are emptied before adding, because a view that already has a parent
	        // cannot be added to another; tab 1 puts the ad into tab2Layout, tab 2 puts it into
	        // tab3Layout, and other tabs leave it where it is.
	        if (lastTab == 2)
	        {
	        	timer.tab3Layout.removeAllViews();
	        	timer.tab2Layout.removeAllViews();
	        	timer.tab3Layout.addView(timer.adWebView);
	        }
	        else if (lastTab == 1)
	        {
	        	timer.tab2Layout.removeAllViews();
	        	timer.tab3Layout.removeAllViews();
	        	timer.tab2Layout.addView(timer.adWebView);
	        }
        }
    }
}
