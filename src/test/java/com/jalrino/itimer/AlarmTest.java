/*
 * Robolectric tests for the countdown alarm path. Pausing MyTimer schedules an AlarmManager alarm
 * aimed at BCHandler for the running countdown. BCHandler's wakeup broadcast posts a notification
 * and vibrates for an enabled countdown, and posts nothing for a disabled one. A boot broadcast,
 * or a start of SService, re-arms the enabled countdowns from the MyTimer preferences. The tests
 * read scheduled alarms and their saved intents through Robolectric shadows instead of waiting for
 * real time. The notification's content intent is then fed back into MyTimer to check that it
 * selects tab index 1.
 */
package com.jalrino.itimer;

import static com.jalrino.itimer.TestApp.field;
import static com.jalrino.itimer.TestApp.prefs;
import static com.jalrino.itimer.TestApp.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Robolectric gives each test a fresh application, so the alarm and notification shadows only
     * hold what that test caused.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the alarms from the application's AlarmManager shadow; the boot test uses it because
     * BCHandler and SService are driven with app rather than with a MyTimer instance.
     */
    List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return Shadows.shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * The PendingIntent shadow keeps the Intent it was built from, so the test can read the extras
     * the receiver would be handed.
     */
    Intent alarmIntent(ShadowAlarmManager.ScheduledAlarm alarm) {
        return Shadows.shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void pauseSetsOneAlarmPerRunningCountdown() throws Exception {
        ActivityController<MyTimer> controller = TestApp.startMyTimer();
        MyTimer timer = controller.get();
        // 3006 is the countdown add button (CountdownTest names it ADD). The first dialog takes
        // the title, list entry 1 leads to a four-field duration dialog, and only the third field
        // is filled, with 5, which starts the countdown.
        timer.findViewById(3006).performClick();
        TestApp.fillDialog(string(R.string.btOk), "Tea");
        TestApp.clickItem(1);
        TestApp.fillDialog(string(R.string.btOk), "", "", "5", "");
        // A second countdown, Not set, is added but its choice dialog is dismissed, so it never
        // runs and must not get an alarm.
        timer.findViewById(3006).performClick();
        TestApp.fillDialog(string(R.string.btOk), "Not set");
        TestApp.dialog().dismiss();
        // The alarms are scheduled on pause; exactly one is expected, for the running countdown
        // only.
        controller.pause();

        CountdownItem tea = ((CountdownItem[]) field(timer, "countdowns"))[0];
        List<ShadowAlarmManager.ScheduledAlarm> alarms = Shadows.shadowOf(timer.alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // savedTime is compared directly with the millisecond trigger time, so it is kept in
        // milliseconds.
        assertEquals(tea.savedTime, alarms.get(0).getTriggerAtMs());
        Intent fired = alarmIntent(alarms.get(0));
        assertEquals(BCHandler.class.getName(), fired.getComponent().getClassName());
        // The i extra carries the countdown's array index as a string, here 0 for the first item.
        assertEquals("0", fired.getStringExtra("i"));
        assertEquals(tea.titleText.getText().toString(), fired.getCharSequenceExtra("Item").toString());

        // Resetting the countdown, confirmed with OK, stops it; since zero alarms remain after the
        // next pause, the earlier alarm must be cancelled somewhere along resume, reset or pause.
        TestApp.resume(controller.resume());
        tea.resetButton.performClick();
        TestApp.clickInDialog(string(R.string.btOk));
        controller.pause();
        assertEquals(0, Shadows.shadowOf(timer.alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void alarmPostsTheNotificationThatReopensTabTwo() throws Exception {
        TestApp.pointAtServer();
        // Target times are stored as seconds in a decimal string; 600 s ahead keeps the countdown
        // unexpired while the test runs.
        long target = System.currentTimeMillis() / 1000 + 600;
        // cd_size 2 describes two countdowns: index 0 enabled with title Tea, and index 1
        // disabled. blnFirstL and blnLaunchR are preset to false before MyTimer is launched later.
        prefs("MyTimer").edit().putBoolean("blnFirstL", false).putBoolean("blnLaunchR", false).putInt("cd_size", 2)
                .putBoolean("boolCDEnable0", true).putString("cd_token0", Long.toString(target))
                .putString("cd_strTitle0", "Tea").putBoolean("boolCDEnable1", false).commit();
        // A wakeup for the disabled index 1 must leave the notification shadow empty.
        new BCHandler().onReceive(app, new Intent("com.jalrino.itimer.wakeupNotification")
                .putExtra("Item", "Disabled").putExtra("i", "1"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(0, Shadows.shadowOf(manager).size());

        new BCHandler().onReceive(app, new Intent("com.jalrino.itimer.wakeupNotification")
                .putExtra("Item", "Tea").putExtra("i", "0"));
        // The receiver stores arlAlertdItm0 = true, and after reopening, countdown 0 reports
        // notified.
        assertTrue(prefs("MyTimer").getBoolean("arlAlertdItm0", false));
        // The id here is 11, unlike id 1 when MyTimer itself finishes a countdown in
        // CountdownTest; the vibration is 2000 ms in both cases.
        Notification notice = Shadows.shadowOf(manager).getNotification(11);
        assertEquals("Tea", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2000, Shadows.shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

        Intent reopen = Shadows.shadowOf(notice.contentIntent).getSavedIntent();
        // The activity is rebuilt from the notification's saved intent and completed through
        // TestApp.resume; the intent must select tab index 1.
        MyTimer timer = TestApp.resume(Robolectric.buildActivity(MyTimer.class, reopen).setup()).get();
        assertEquals(1, timer.getTabHost().getCurrentTab());
        assertTrue(((CountdownItem[]) field(timer, "countdowns"))[0].notified);
    }

    @Test
    public void bootBroadcastAndServiceRearmTheEnabledCountdowns() throws Exception {
        // Index 0 is disabled with an old token and index 1 is enabled 600 s ahead, so only index
        // 1 may be armed.
        long target = System.currentTimeMillis() / 1000 + 600;
        prefs("MyTimer").edit().putInt("cd_size", 2)
                .putBoolean("boolCDEnable0", false).putString("cd_token0", "1")
                .putBoolean("boolCDEnable1", true).putString("cd_token1", Long.toString(target))
                .putString("cd_strTitle1", "Bus").putString("cd_strTDate1", " (2030-1-1, 8:0)").commit();
        new BCHandler().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, alarms().size());
        // The stored seconds times 1000 give the trigger; for example, a token of 1700000600
        // becomes 1700000600000 ms.
        assertEquals(target * 1000, alarms().get(0).getTriggerAtMs());
        // The Item extra is the title followed directly by the cd_strTDate1 text in parentheses,
        // which gives Bus( (2030-1-1, 8:0)).
        assertEquals("Bus( (2030-1-1, 8:0))", alarmIntent(alarms().get(0)).getStringExtra("Item"));

        // The boot alarm is cancelled first, so the single alarm found afterwards must come from
        // SService.
        app.getSystemService(AlarmManager.class).cancel(alarms().get(0).operation);
        Robolectric.buildService(SService.class).create().startCommand(0, 1);
        assertEquals(1, alarms().size());
        assertEquals(target * 1000, alarms().get(0).getTriggerAtMs());
        assertEquals("1", alarmIntent(alarms().get(0)).getStringExtra("i"));
    }
}
