/*
 * Handles two kinds of broadcast, chosen by whether the intent carries an "Item" extra. Without
 * it, it reads the countdown entries from the "MyTimer" preferences and sets a wake-up alarm for
 * each enabled entry, and each alarm sends this receiver back an intent that has "Item" and "i".
 * With them, it flags that entry as alerted, posts a notification that opens MyTimer and vibrates.
 */
package com.jalrino.itimer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

public class BCHandler extends BroadcastReceiver
{
	long alarmTime;
	int alarmCount;
	SharedPreferences prefs;
	PendingIntent[] pendingIntents = new PendingIntent[10];
	String itemTitle="";
	AlarmManager alarmManager;
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String itemTitle=intent.getStringExtra("Item");
		String index=intent.getStringExtra("i");
		prefs = context.getSharedPreferences("MyTimer", Context.MODE_PRIVATE);
		
		
		if (itemTitle==null)//AlarmManager
		{
			// The stored count is narrowed to a byte. Each enabled entry i uses keys suffixed with
			// i.
			alarmCount=(byte) prefs.getInt("cd_size", 0);
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intentAM =new Intent(context, BCHandler.class);
			intentAM.setAction("com.jalrino.itimer.wakeupNotification");
			for (byte i = 0; i < alarmCount; i++) 
			{
				if(prefs.getBoolean("boolCDEnable"+i, false))
				{
					
					this.itemTitle=prefs.getString("cd_strTitle"+i, "---")+
							"("+ prefs.getString("cd_strTDate"+i, " (---)") +")";
					
					// cd_token holds the target time in seconds, so it is scaled to milliseconds
					// for AlarmManager.
					alarmTime=Long.parseLong(prefs.getString("cd_token"+i, "0"))*1000;
					
					intentAM.putExtra("Item", this.itemTitle);
		            intentAM.putExtra("i", String.valueOf(i));
		            // Request code i+1 gives each entry its own PendingIntent, so scheduling one
		            // entry does not replace another's alarm.
		            pendingIntents[i] = PendingIntent.getBroadcast(context.getApplicationContext(),
		            		i+1, intentAM, PendingIntent.FLAG_UPDATE_CURRENT);

		            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntents[i]);
				}	
            }
		}
		else//Notification
		{	
			// index is the string form of i set above, so these keys match the ones used when
			// scheduling.
			if(prefs.getBoolean("boolCDEnable"+index, false))
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("arlAlertdItm" + index, true);
				editor.commit();
				Intent cIntent = new Intent(context, MyTimer.class);
        		cIntent.putExtra("CD", true);
        		cIntent.putExtra("almItem", index);
        		// The fixed request code 2 with FLAG_UPDATE_CURRENT means a later alert's extras
        		// replace those of an earlier pending tap intent.
        		PendingIntent pIntent = PendingIntent.getActivity(context, 2, 
        				cIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        		
		        NotificationManager manager = (NotificationManager) 
		        context.getSystemService(Context.NOTIFICATION_SERVICE);
		        Notification notify = new NotificationCompat.Builder(context)
		            .setContentText(itemTitle)
		            .setContentTitle(context.getString(R.string.cdTitle))	
		            .setTicker(context.getString(R.string.app_name))		
		            .setWhen(System.currentTimeMillis())
		            .setContentIntent(pIntent)
		            .setDefaults(Notification.DEFAULT_SOUND)
		            .setLights(Color.YELLOW, 1000, 1000)
		            .setAutoCancel(true)
		            .setSmallIcon(DeviceUtils.getAppIcon())
		            .setColor(-16740865)
		            .build();
		            

		        // The fixed id 11 means a new alert replaces any countdown notification still
		        // showing.
		        manager.notify(11,notify);

		        //Vibrate
		        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		        vibrator.vibrate(2000);
			}
		}
    }
	
	
}
