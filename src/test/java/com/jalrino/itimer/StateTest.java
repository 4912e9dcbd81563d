/*
 * Checks that MyTimer's state outlives the activity. This covers the running main stopwatch, added
 * stopwatch and countdown items, preferences holding countdowns in two token forms, and old
 * history preferences moved into the records database. restart builds a new MyTimer from the
 * launch intent. shownSeconds turns the H:M:S display back into seconds so elapsed-time bounds can
 * be compared.
 */
package com.jalrino.itimer;

import static com.jalrino.itimer.TestApp.clickInDialog;
import static com.jalrino.itimer.TestApp.field;
import static com.jalrino.itimer.TestApp.prefs;
import static com.jalrino.itimer.TestApp.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StateTest {
    static long shownSeconds(MyTimer timer) {
        String[] shown = ((TextView) timer.findViewById(R.id.tvStopWatch)).getText().toString().split(":");
        // Assumes exactly three numeric colon-separated parts, e.g. "0:1:16" gives 60 + 16 = 76;
        // other text throws.
        return Long.parseLong(shown[0]) * 3600 + Long.parseLong(shown[1]) * 60 + Long.parseLong(shown[2]);
    }

    static MyTimer restart() throws Exception {
        return TestApp.resume(Robolectric.buildActivity(MyTimer.class, TestApp.launchIntent()).setup()).get();
    }

    @Test
    public void pauseSavesAndTheNextStartRestoresEverything() throws Exception {
        ActivityController<MyTimer> controller = TestApp.startMyTimer();
        MyTimer timer = controller.get();
        timer.findViewById(3001).performClick();
        for (int i = 0; i < 5; i++) timer.tickRunnable.run();
        long lastTick = System.currentTimeMillis();
        timer.findViewById(3007).performClick();
        TestApp.fillDialog(string(R.string.btOk), "Run");
        // field looks the array up on the activity by this name.
        StopwatchItem[] items = field(timer, "stopwatches");
        items[0].startStopButton.performClick();
        // Written straight into the item; the restart must bring this exact value back.
        items[0].backgroundColor = 0xFF112233;
        timer.findViewById(3006).performClick();
        TestApp.fillDialog(string(R.string.btOk), "Trip");
        // After the second list entry is picked, four values are entered; the restore checks days
        // 1, hours 2 and minutes 3.
        TestApp.clickItem(1);
        TestApp.fillDialog(string(R.string.btOk), "1", "2", "3", "30");
        // Full pause, stop and destroy, so the next start can rely only on what was saved.
        controller.pause().stop().destroy();

        MyTimer again = restart();
        // 5 s counted, plus the whole seconds the restart itself took
        long away = (System.currentTimeMillis() - lastTick) / 1000;
        again.tickRunnable.run();
        // Five ticks before plus one now give at least 6 s; wall time spent restarting may add up
        // to away more.
        assertTrue(shownSeconds(again) + " s", shownSeconds(again) >= 6 && shownSeconds(again) <= 6 + away);
        // The START button reads Stop, so the main stopwatch resumed running.
        assertEquals(string(R.string.btStop), ((TextView) again.findViewById(3001)).getText().toString());
        StopwatchItem item = ((StopwatchItem[]) field(again, "stopwatches"))[0];
        assertEquals("Run", item.titleText.getText().toString());
        assertTrue(item.running);
        assertEquals(0xFF112233, item.backgroundColor);
        CountdownItem countdown = ((CountdownItem[]) field(again, "countdowns"))[0];
        assertEquals("Trip", countdown.itemTitle);
        assertTrue(countdown.running);
        assertEquals(1, countdown.days);
        assertEquals(2, countdown.hours);
        assertEquals(3, countdown.minutes);
    }

    @Test
    public void restoresBothTokenFormsAndCatchesUpTheTimeAway() throws Exception {
        TestApp.pointAtServer();
        long now = System.currentTimeMillis();
        // The target is three hours ahead; cd_token0 holds it in whole seconds, and cd_token1
        // holds it in milliseconds as the last of eleven colon-separated fields.
        long target = now + 3 * 3600_000L;
        prefs("MyTimer").edit().putBoolean("blnFirstL", false).putBoolean("blnLaunchR", false)
                .putInt("sw_remain_sec", 10).putBoolean("boolswEnable", true).putLong("lastTimer", now - 65_500)
                .putInt("cd_size", 2)
                .putBoolean("boolCDEnable0", true).putString("cd_token0", Long.toString(target / 1000))
                .putBoolean("boolCDEnable1", true).putString("cd_token1", "0:3:0:0:2031:4:5:6:7:8:" + target)
                .commit();
        MyTimer timer = restart();
        CountdownItem[] countdowns = field(timer, "countdowns");
        // The seconds form drops the sub-second part (target / 1000 * 1000), while the long token
        // keeps target exactly.
        assertEquals(target / 1000 * 1000, countdowns[0].savedTime);
        assertEquals(target, countdowns[1].savedTime);
        // The token's fifth and sixth fields become savedYear and savedMonth.
        assertEquals(2031, countdowns[1].savedYear);
        assertEquals(4, countdowns[1].savedMonth);
        // Three hours ahead, minus the moments already gone, reads back as 2 whole hours
        // remaining.
        assertEquals(2, countdowns[0].hours);
        // Whole seconds elapsed since the preferences were written, added to the upper bound
        // below.
        long waited = (System.currentTimeMillis() - now) / 1000;
        timer.tickRunnable.run();
        long seconds = shownSeconds(timer);
        // 10 s saved, 65.5 s away and one tick, plus the seconds the start itself took
        assertTrue(seconds + " s", seconds >= 76 && seconds <= 77 + waited);
    }

    @Test
    public void oldHistoryPreferencesMoveOnceIntoTheRecordsTable() throws Exception {
        TestApp.pointAtServer();
        // numberUser and the pm_ keys describe one old stopwatch item named Old; hisData0 and
        // hisDataDate0 each hold two colon-separated entries, which become two rows.
        prefs("MyTimer").edit().putBoolean("blnFirstL", false).putBoolean("blnLaunchR", false)
                .putInt("numberUser", 1).putInt("pm_size", 1).putString("pm_tvItem0", "Old")
                .putString("hisData0", "30:45").putString("hisDataDate0", "1600000000000:1600000100000").commit();
        ActivityController<MyTimer> controller = TestApp.resume(
                Robolectric.buildActivity(MyTimer.class, TestApp.launchIntent()).setup());
        long key = ((StopwatchItem[]) field(controller.get(), "stopwatches"))[0].startTime;
        // Opens the database by file name and version through TimerDbHelper; rows are matched by
        // the migrated item's startTime.
        SQLiteDatabase db = new TimerDbHelper(RuntimeEnvironment.getApplication(), "SP3085T.db3", 1).getReadableDatabase();
        try (Cursor rows = db.rawQuery("select _id, duration from FEDDK2123 where lnDBKey = ? order by _id",
                new String[] {Long.toString(key)})) {
            assertEquals(2, rows.getCount());
            rows.moveToFirst();
            // The first row's _id is the first stored time in seconds (1600000000000 / 1000), and
            // its duration 30 is the first hisData entry.
            assertEquals(1600000000L, rows.getLong(0));
            assertEquals(30, rows.getInt(1));
        }
        controller.pause();
        // After pause, the numberUser key is gone, so the move happens only once.
        assertFalse(prefs("MyTimer").contains("numberUser"));
    }
}
