package com.jalrino.itimer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

/**
 * Re-arms a wakeup alarm for each enabled countdown, then stops at once.
 */
public class SService extends Service {
    SharedPreferences prefs;
    PendingIntent[] pendingIntents = new PendingIntent[10];
    AlarmManager alarmManager;
    int alarmCount;
    String itemTitle = "";
    long alarmTime;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        prefs = getSharedPreferences("MyTimer", MODE_PRIVATE);
        // The byte cast wraps the count, so 200 becomes -56, and the loop below then runs zero
        // times.
        alarmCount = (byte) prefs.getInt("cd_size", 0);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        intent = new Intent(this, BCHandler.class);
        intent.setAction("com.jalrino.itimer.wakeupNotification");
        // More than 10 enabled items would overflow the array of pending intents.
        for (byte i = 0; i < alarmCount; i++) {
            if (prefs.getBoolean("boolCDEnable"+i,false)) {
                itemTitle = prefs.getString("cd_strTitle"+i,"---") +
                        "("+prefs.getString("cd_strTDate"+i," (---)")+")";
                // The stored token is the alarm time in epoch seconds, as savePrefs writes it. A
                // missing token gives 0, which is in the past, so that alarm fires at once.
                alarmTime = Long.parseLong(prefs.getString("cd_token"+i,"0"))*1000;
                intent.putExtra("Item",itemTitle);
                intent.putExtra("i",String.valueOf(i));
                // Request code i+1 keeps each item's PendingIntent distinct. FLAG_UPDATE_CURRENT
                // replaces the extras of an alarm set earlier for the same item.
                pendingIntents[i] = PendingIntent.getBroadcast(getApplicationContext(), i + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntents[i]);
            }
        }
        stopSelf();
    }
}
