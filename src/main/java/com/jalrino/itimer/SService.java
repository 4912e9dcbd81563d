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
    PendingIntent[] pi = new PendingIntent[10];
    AlarmManager am;
    int n;
    String name = "";
    long timeAtDate;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        prefs = getSharedPreferences("MyTimer", MODE_PRIVATE);
        // The byte cast wraps the count, so 200 becomes -56, and the loop below then runs zero
        // times.
        n = (byte) prefs.getInt("cd_size", 0);
        am = (AlarmManager) getSystemService(ALARM_SERVICE);
        intent = new Intent(this, BCHandler.class);
        intent.setAction("com.jalrino.itimer.wakeupNotification");
        // More than 10 enabled items would overflow the array of pending intents.
        for (byte b = 0; b < n; b++) {
            if (prefs.getBoolean("boolCDEnable"+b,false)) {
                name = prefs.getString("cd_strTitle"+b,"---") +
                        "("+prefs.getString("cd_strTDate"+b," (---)")+")";
                // The stored token is the alarm time in epoch seconds, as savePrefs writes it. A
                // missing token gives 0, which is in the past, so that alarm fires at once.
                timeAtDate = Long.parseLong(prefs.getString("cd_token"+b,"0"))*1000;
                intent.putExtra("Item",name);
                intent.putExtra("i",String.valueOf(b));
                // Request code b+1 keeps each item's PendingIntent distinct. FLAG_UPDATE_CURRENT
                // replaces the extras of an alarm set earlier for the same item.
                pi[b] = PendingIntent.getBroadcast(getApplicationContext(), b + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                am.set(AlarmManager.RTC_WAKEUP, timeAtDate, pi[b]);
            }
        }
        stopSelf();
    }
}
