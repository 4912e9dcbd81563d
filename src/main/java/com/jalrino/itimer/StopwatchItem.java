/*
 * Holds one stopwatch row: elapsed days, hours, minutes and seconds, a running flag and the views
 * that display them. The constructor inflates the row layout, colours its texts and gives the
 * three buttons ActionClickListener instances with action codes 11, 12 and 13. tick adds one
 * second with carry and redraws, while refresh redraws after the fields were set from outside.
 * Start and stop here only toggle the running flag and button states; tick itself does not check
 * running.
 */
package com.jalrino.itimer;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StopwatchItem 
{
	private MyTimer timer;
	
	public int backgroundColor;
	public int textColor;
	
	public int days = 0;
	public int hours = 0;
	public int minutes = 0;
	public int seconds = 0;
	
	public int pendingId = 0;
	/**
	 * Position in MyTimer's stopwatch list; listeners read it when clicked, so it may be assigned
	 * after construction.
	 */
	public byte index;
	public long startTime;
	public boolean running = false;

	public TextView titleText;
	
	public Button optionButton;
	public Button resetButton;
	public Button startStopButton;
	
	public TextView timeText;
	public TextView dayText;
	public TextView dayUnitText;
	
	public LinearLayout contentLayout;
	public LinearLayout rowLayout;
	
	public StopwatchItem(MyTimer timer, int bgColor, int textColor, long startTime)
    {
		this.timer = timer;
    	this.startTime = startTime;
    	backgroundColor = bgColor;
		this.textColor = textColor;
		
		titleText = new TextView(timer);
		titleText.setTextSize(20);
		titleText.setPadding(5,2,2,2);
		titleText.setTextColor(textColor);
		
		LayoutInflater inflater = timer.getLayoutInflater();
		View horizon = inflater.inflate(R.layout.pm_horizon, null);
		contentLayout = horizon.findViewById(R.id.lohorizon);

		startStopButton = horizon.findViewById(R.id.btnStSTP);
		resetButton = horizon.findViewById(R.id.btnRst);
		optionButton = horizon.findViewById(R.id.btnoption);
		
		dayText = horizon.findViewById(R.id.tvPMCounting_day);
		dayUnitText = horizon.findViewById(R.id.tvPMCounting_day_UNIT);
		dayText.setTextColor(textColor);
		dayUnitText.setTextColor(textColor);
		timeText = horizon.findViewById(R.id.tvPMCounting);
		timeText.setTextColor(textColor);
		
		//set up content
		dayText.setText(String.valueOf(days));
		// Starts as 0 and 0:0:0; texts are never zero padded.
		timeText.setText(hours + ":" + minutes + ":" + seconds);			
		
		optionButton.setText("[...]");
		
		startStopButton.setTextSize(23);
		optionButton.setTextSize(20);
		resetButton.setTextSize(20);
		
		// Code 11 toggles start and stop, 12 opens the item's menu, and 13 makes the reset button
		// open MyTimer's stopwatch action menu.
		startStopButton.setOnClickListener(new ActionClickListener((byte)11));
		optionButton.setOnClickListener(new ActionClickListener((byte)12));			
		resetButton.setOnClickListener(new ActionClickListener((byte)13));
		
		rowLayout = new LinearLayout(timer);
		rowLayout.setPadding(0, 0, 0, 3);
		rowLayout.setOrientation(LinearLayout.VERTICAL);
		rowLayout.setBackgroundColor(backgroundColor);

		View line = new View(timer);
		line.setBackgroundColor(Color.DKGRAY);
		rowLayout.addView(line, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		
        rowLayout.addView(titleText);
		rowLayout.addView(contentLayout);
	}
	
	//advance by one second
	public void tick()
    { 
    	seconds++;
		if (seconds >= 60)
		{
			seconds = 0;
			minutes ++;
			
			if (minutes >= 60)
			{	
				minutes = 0;
				hours ++;
				
				if (hours >= 24)
				{
					hours = 0;
					days ++;
				}
			}
		}
		
		dayText.setText(String.valueOf(days));
		timeText.setText(hours + ":" + minutes + ":" + seconds);
    }
	
	//redisplay current values
	public void refresh()
	{
    	dayText.setText(String.valueOf(days));
		timeText.setText(hours + ":" + minutes + ":" + seconds);
	}
	
    //--------------------------Nested Class---------------------------

    private class ActionClickListener implements OnClickListener
	{
		/**
		 * One listener class serves all three buttons and branches on this code; any other code
		 * does nothing.
		 */
		byte action;
		
		public ActionClickListener(byte action) {
			this.action = action;
		}
		public void onClick(View v) 
		{
			if (action == 11)
			{
				if (running) //on-> off
				{
					startStopButton.setText(timer.getString(R.string.btStart));
					
					// Reset stays disabled while running and becomes usable again on stop.
					resetButton.setEnabled(true);
					running = false;
				}
				else //off-> on
				{
					startStopButton.setText(timer.getString(R.string.btStop));	

					resetButton.setEnabled(false);
					running = true;
				}				
			}
			else if (action == 12)
				timer.showStopwatchMenu(index);
			else if (action == 13)
				timer.showStopwatchActionMenu(index);
		}
	}
}
