/*
 * Tests the local backup and restore screens BKRS, BKRSLoad2L, BKRSLoad3L and BKRSLoad1 against
 * SP3085T.db3 and the MyTimer preferences. The database helpers open their own TimerDbHelper for
 * each call and close it, so the tests read what the activities committed. timerWithData creates
 * the items through the UI and then inserts one record and one note. A save fills tables with a BK
 * suffix and records a label in MyTimerAcc under lbk3233, which restore then offers. Each started
 * activity is taken from the previous screen's shadow and built explicitly, since Robolectric does
 * not launch it.
 */
package com.jalrino.itimer;

import static com.jalrino.itimer.TestApp.clickInDialog;
import static com.jalrino.itimer.TestApp.field;
import static com.jalrino.itimer.TestApp.prefs;
import static com.jalrino.itimer.TestApp.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BackupLocalTest {
    /**
     * Returns and removes the next intent the activity started, or null when none is queued.
     */
    static Intent next(Activity screen) {
        return Shadows.shadowOf(screen).getNextStartedActivity();
    }

    /**
     * The table name is concatenated into the SQL, so only the fixed names used in these tests are
     * passed; count(1) yields exactly one row.
     */
    static int count(String table) {
        TimerDbHelper helper = new TimerDbHelper(RuntimeEnvironment.getApplication(), "SP3085T.db3", 1);
        try (Cursor rows = helper.getReadableDatabase().rawQuery("select count(1) from " + table, null)) {
            rows.moveToFirst();
            return rows.getInt(0);
        } finally {
            helper.close();
        }
    }

    /**
     * Runs one statement with bound values and closes the helper, so the next helper sees the
     * write.
     */
    static void sql(String statement, Object... values) {
        TimerDbHelper helper = new TimerDbHelper(RuntimeEnvironment.getApplication(), "SP3085T.db3", 1);
        helper.getWritableDatabase().execSQL(statement, values);
        helper.close();
    }

    /** MyTimer with a stopwatch item holding one record and a note, and a running countdown. */
    static MyTimer timerWithData() throws Exception {
        MyTimer timer = TestApp.startMyTimer().get();
        // 3007 adds a stopwatch titled Run, and 3006 adds a countdown Tea with a 5 in its third
        // duration field, which leaves it running.
        timer.findViewById(3007).performClick();
        TestApp.fillDialog(string(R.string.btOk), "Run");
        timer.findViewById(3006).performClick();
        TestApp.fillDialog(string(R.string.btOk), "Tea");
        TestApp.clickItem(1);
        TestApp.fillDialog(string(R.string.btOk), "", "", "5", "");
        // The stopwatch's startTime is the key linking its data: one record 60 later with duration
        // 42, and one note.
        long key = ((StopwatchItem[]) field(timer, "stopwatches"))[0].startTime;
        sql("insert into FEDDK2123 values(?, ?, ?)", key + 60, key, 42);
        sql("insert into FEDDK2123NN values(?, ?)", key, "A note");
        return timer;
    }

    /** BKRS as the backup button on tab 4 opens it. */
    static BKRS openBackup(MyTimer timer) {
        timer.findViewById(2001).performClick();
        return Robolectric.buildActivity(BKRS.class, next(timer)).setup().get();
    }

    @Test
    public void localSaveThenLocalRestoreBringsTheDataBack() throws Exception {
        BKRS backup = openBackup(timerWithData());
        // rvSvBK followed by the LcBk choice starts BKRSLoad2L, which performs the save;
        // pass(1000) lets its work and message appear.
        backup.findViewById(R.id.rvSvBK).performClick();
        clickInDialog(string(R.string.LcBk));
        BKRSLoad2L save = Robolectric.buildActivity(BKRSLoad2L.class, next(backup)).setup().get();
        TestApp.pass(1000);
        assertNotNull(TestApp.find(save.getWindow().getDecorView(), string(R.string.bkSucc)));
        // Each of the five tables, including CMMK2123 and FEDDK2123P, which the test never writes
        // directly, gets exactly one row in its BK copy.
        assertEquals(1, count("CMMK2123BK"));
        assertEquals(1, count("CDDK2123BK"));
        assertEquals(1, count("FEDDK2123BK"));
        assertEquals(1, count("FEDDK2123PBK"));
        assertEquals(1, count("FEDDK2123NNBK"));
        // lbk3233 holds the label of the saved backup; N/A means there is none, as the delete test
        // below expects.
        String saved = prefs("MyTimerAcc").getString("lbk3233", "N/A");
        assertNotEquals("N/A", saved);

        // Wiping the records and zeroing both item counts means any data seen afterwards can only
        // come from the backup.
        sql("delete from FEDDK2123");
        sql("delete from FEDDK2123NN");
        prefs("MyTimer").edit().putInt("pm_size", 0).putInt("cd_size", 0).commit();
        backup = Robolectric.buildActivity(BKRS.class).setup().get();
        backup.findViewById(R.id.rvRsBK).performClick();
        clickInDialog(string(R.string.LcRs));
        // The restore dialog lists the saved label before OK starts BKRSLoad3L.
        assertNotNull(TestApp.find(TestApp.dialog().getWindow().getDecorView(), saved));
        clickInDialog(string(R.string.btOk));
        BKRSLoad3L restore = Robolectric.buildActivity(BKRSLoad3L.class, next(backup)).setup().get();
        TestApp.pass(1000);
        assertNotNull(TestApp.find(restore.getWindow().getDecorView(), string(R.string.rsSucc)));
        assertEquals(1, count("FEDDK2123"));
        assertEquals(1, count("FEDDK2123NN"));

        // StateTest.restart rebuilds MyTimer from the stored state, and the restored countdown
        // must still be running there.
        MyTimer again = StateTest.restart();
        assertEquals("Run", ((StopwatchItem[]) field(again, "stopwatches"))[0].titleText.getText().toString());
        CountdownItem tea = ((CountdownItem[]) field(again, "countdowns"))[0];
        assertEquals("Tea", tea.itemTitle);
        assertTrue(tea.running);
    }

    @Test
    public void withoutABackupRestoreShowsNotAvailable() throws Exception {
        BKRS backup = Robolectric.buildActivity(BKRS.class).setup().get();
        backup.findViewById(R.id.rvRsBK).performClick();
        clickInDialog(string(R.string.LcRs));
        // With no backup, the dialog shows rejectRs followed by a newline, and OK starts no
        // activity.
        assertNotNull(TestApp.find(TestApp.dialog().getWindow().getDecorView(), string(R.string.rejectRs) + "\n"));
        clickInDialog(string(R.string.btOk));
        assertNull(next(backup));
    }

    @Test
    public void recordPanelCountsAndDeletesTheLocalBackup() throws Exception {
        BKRS backup = openBackup(timerWithData());
        backup.findViewById(R.id.rvSvBK).performClick();
        clickInDialog(string(R.string.LcBk));
        Robolectric.buildActivity(BKRSLoad2L.class, next(backup)).setup();
        backup = Robolectric.buildActivity(BKRS.class).setup().get();
        backup.findViewById(R.id.rvManBK).performClick();
        BKRSLoad1 panel = Robolectric.buildActivity(BKRSLoad1.class, next(backup)).setup().get();
        // BKRSLoad1 shows four backup counts of 1 on separate lines. View 100 with OK deletes the
        // four BK tables checked below and resets lbk3233 to N/A.
        assertNotNull(TestApp.find(panel.getWindow().getDecorView(), "1\n1\n1\n1"));
        panel.findViewById(100).performClick();
        clickInDialog(string(R.string.btOk));
        TestApp.pass(1000);
        assertEquals(0, count("CDDK2123BK") + count("FEDDK2123BK") + count("FEDDK2123PBK") + count("FEDDK2123NNBK"));
        assertEquals("N/A", prefs("MyTimerAcc").getString("lbk3233", ""));
    }

    @Test
    public void cloudWithoutAnAccountGoesToLoginAndBackReturnsToMyTimer() throws Exception {
        BKRS backup = Robolectric.buildActivity(BKRS.class).setup().get();
        backup.findViewById(R.id.rvRsBK).performClick();
        clickInDialog(string(R.string.ClRs));
        clickInDialog(string(R.string.btOk));
        // Choosing ClRs with no signed-in account leads to CLDAcc.
        assertEquals(CLDAcc.class.getName(), next(backup).getComponent().getClassName());

        backup = Robolectric.buildActivity(BKRS.class).setup().get();
        // Back on BKRS explicitly starts MyTimer instead of only finishing.
        backup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MyTimer.class.getName(), next(backup).getComponent().getClassName());
    }
}
