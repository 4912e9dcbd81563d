/*
 * Holds one countdown row: its remaining days, hours, minutes and seconds, its saved target fields
 * and the views that show them. The constructor inflates the row layout, colours it, and wires the
 * option and reset buttons to MyTimer menus for this item's index. tick then lowers the count by
 * one second and redraws the texts. When the count drops below zero days, tick stops the item,
 * clears its alarm and pending ids, shows a toast and may post a notification with vibration.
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
import android.widget.Toast;

public class CountdownItem 
{
	private MyTimer timer;
	
	public int backgroundColor;
	public int textColor;
	
	public int days = 0;
	public int hours = 0;
	public int minutes = 0;
	public int seconds = 0;
	
	/**
	 * Position of this item in MyTimer's list; the button listeners read it when clicked, so it
	 * may be assigned after construction.
	 */
	public byte index;
	/**
	 * -1 in alarmId and pendingId marks no scheduled alarm; tick restores this value when the
	 * countdown ends.
	 */
	public short alarmId = -1;
	public byte pendingId = -1;
	
	public short savedYear;
	public byte savedMonth;
	public byte savedDay;
	public byte savedHour;
	public byte savedMinute;
	public byte savedSecond;
	
	public TextView titleText;
	public String itemTitle;
	public String itemDate;
	
	public long savedTime;
	public boolean running = false;
	public boolean notified = false;
	
	public Button optionButton;
	public Button resetButton;
	
	public TextView dayText;
	public TextView dayUnitText;
	public TextView timeText;
	
	public LinearLayout layout;
	public LinearLayout rowLayout;
	
	public CountdownItem(MyTimer timer, int bgColor, int textColor)
    {
		this.timer = timer;
    	
    	backgroundColor = bgColor;
		this.textColor = textColor;
		
		LayoutInflater inflater = timer.getLayoutInflater();
		View row = inflater.inflate(R.layout.cd_horizon, null);
		layout = row.findViewById(R.id.lohorizoncd);

		optionButton = row.findViewById(R.id.btncdoption);
		resetButton = row.findViewById(R.id.btncdRst);
		
		timeText = row.findViewById(R.id.tvCDCounting);
		dayText = row.findViewById(R.id.tvCDCounting_day);
		dayUnitText = row.findViewById(R.id.tvCDCounting_day_UNIT);
		
		titleText = new TextView(timer);
		titleText.setTextSize(20);
		titleText.setPadding(5,2,2,2);
		titleText.setTextColor(textColor);
		
		// Values are not zero padded, so 0 hours 5 minutes 9 seconds shows as 0:5:9.
		timeText.setText(hours + ":" + minutes + ":" + seconds);
		timeText.setTextColor(textColor);
		dayText.setText(String.valueOf(days));
		dayText.setTextColor(textColor);
		dayUnitText.setTextColor(textColor);
		
		optionButton.setText("[...]");
		optionButton.setTextSize(20);
		optionButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				timer.showCountdownMenu(index);
			}
		});
		
		resetButton.setText(timer.getString(R.string.btMarkSC));
		resetButton.setTextSize(20);
		resetButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				timer.showResetConfirm(index, (byte)0);
			}
		});
		
		rowLayout = new LinearLayout(timer);
		rowLayout.setOrientation(LinearLayout.VERTICAL);
		rowLayout.setBackgroundColor(bgColor);
		rowLayout.setPadding(0, 0, 0, 3);		

		View line = new View(timer);
		line.setBackgroundColor(Color.DKGRAY);
		rowLayout.addView(line, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		
		rowLayout.addView(titleText);
		rowLayout.addView(layout);
	}
	
	/**
	 * Borrows downward through the fields: from 1 day 0:0:0 one tick gives 0 days 23:59:59, while
	 * from 0 days 0:0:0 every field underflows and the countdown finishes with all fields zero.
	 */
	public void tick()
	{
		seconds -= 1;

		if (seconds < 0) 
		{
			seconds = 59;
			minutes --;
			
			if (minutes < 0) 
			{
				minutes = 59;
				hours --;
				
				if (hours < 0) 
				{
					hours = 23;
					days --;
					
					if (days < 0) 
					{
						running = false;
						
						days = 0;
						hours = 0;
						minutes = 0;
						seconds = 0;
						
						alarmId = -1;
						pendingId = -1;

						Toast.makeText(timer, titleText.getText() + " " + timer.getString(R.string.cdFinished), 
								Toast.LENGTH_SHORT).show();
						
						if (!notified)
						{
							timer.notificationHelper.setContentText(titleText.getText().toString());
				            // Notification id 1 is fixed, so each finish replaces the previous
				            // notification; the phone then vibrates for 2000 ms.
				            timer.notificationManager.notify(1, timer.notificationHelper.build());
							timer.vibrator.vibrate(2000);
							notified = false;
				        } 						
					}					
				}
			}		
		}
		
		timeText.setText(hours + ":" + minutes + ":" + seconds);
		dayText.setText(String.valueOf(days));
	}
}
