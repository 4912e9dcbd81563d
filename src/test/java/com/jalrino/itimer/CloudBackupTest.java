/*
 * Tests cloud backup, cloud restore and the cloud part of BKRSLoad1 for the account dan on the
 * test server, reusing the local backup helpers. The data has three records and a note of 1210
 * characters, so record and note counts and the full note can be checked after a round trip.
 * Progress is read from the MyTimerAcc counters intCPMProgressCount and intCPMNoteCount. The
 * restore test also makes the first try and its retry fail, then completes the restore through the
 * retry button.
 */
package com.jalrino.itimer;

import static com.jalrino.itimer.BackupLocalTest.count;
import static com.jalrino.itimer.BackupLocalTest.next;
import static com.jalrino.itimer.BackupLocalTest.sql;
import static com.jalrino.itimer.TestApp.clickInDialog;
import static com.jalrino.itimer.TestApp.field;
import static com.jalrino.itimer.TestApp.fillDialog;
import static com.jalrino.itimer.TestApp.prefs;
import static com.jalrino.itimer.TestApp.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    /**
     * The note is 1210 characters: a 10-character prefix plus 1200 x. It is compared whole after
     * the restore.
     */
    static final String LONG_NOTE = "Long note " + "x".repeat(1200);

    static boolean shows(Activity screen, String text) {
        return TestApp.find(screen.getWindow().getDecorView(), text) != null;
    }

    /**
     * TestApp.waitFor polls until the text appears; the assert then reports the text if it never
     * did.
     */
    static void waitToShow(Activity screen, String text) throws Exception {
        TestApp.waitFor(() -> shows(screen, text));
        assertTrue(text, shows(screen, text));
    }

    /** A signed-in app with two items, three records and a long note, on the server "dan". */
    static MyTimer signedInTimerWithData() throws Exception {
        // A server account dan plus UNPD1237 true and uid dan in MyTimerAcc lets the cloud options
        // ask only for the password instead of opening CLDAcc.
        TestApp.serverAccount("dan", "secret1", "Dan", "");
        prefs("MyTimerAcc").edit().putBoolean("UNPD1237", true).putString("UNPD1240", "dan").commit();
        MyTimer timer = BackupLocalTest.timerWithData();
        long key = ((StopwatchItem[]) field(timer, "stopwatches"))[0].startTime;
        // Records 120 and 180 after the key make three, together with the one from timerWithData.
        sql("insert into FEDDK2123 values(?, ?, ?)", key + 120, key, 50);
        sql("insert into FEDDK2123 values(?, ?, ?)", key + 180, key, 60);
        sql("update FEDDK2123NN set notes = ?", LONG_NOTE);
        return timer;
    }

    @Test
    public void cloudSaveThenRestoreIntoACleanApp() throws Exception {
        BKRS backup = BackupLocalTest.openBackup(signedInTimerWithData());
        backup.findViewById(R.id.rvSvBK).performClick();
        clickInDialog(string(R.string.ClBk));
        // The cloud save asks for the password before BKRSLoad2L is started.
        fillDialog(string(R.string.btOk), "secret1");
        BKRSLoad2L save = Robolectric.buildActivity(BKRSLoad2L.class, next(backup)).setup().get();
        waitToShow(save, string(R.string.bkSucc));
        // After success, the counters show 3 records and 1 note saved.
        assertEquals(3, prefs("MyTimerAcc").getInt("intCPMProgressCount", 0));
        assertEquals(1, prefs("MyTimerAcc").getInt("intCPMNoteCount", 0));

        sql("delete from FEDDK2123");
        sql("delete from FEDDK2123NN");
        // Clearing the MyTimer preferences gives a clean app. FEHOIEhhfdfe is put back to the test
        // server's url so requests still reach it, and blnFirstL and blnLaunchR are set false
        // again.
        prefs("MyTimer").edit().clear().putBoolean("blnFirstL", false).putBoolean("blnLaunchR", false)
                .putString("FEHOIEhhfdfe", TestApp.server.url()).commit();
        backup = Robolectric.buildActivity(BKRS.class).setup().get();
        // The save dialog is opened once and closed, with both TestApp.dialog() and backup.dialog
        // dismissed, before the restore choice is made.
        backup.findViewById(R.id.rvSvBK).performClick();
        clickInDialog(string(R.string.ClBk));
        TestApp.dialog().dismiss();
        backup.dialog.dismiss();
        backup.findViewById(R.id.rvRsBK).performClick();
        clickInDialog(string(R.string.ClRs));
        fillDialog(string(R.string.btOk), "secret1");
        Intent toRestore = next(backup);
        assertEquals(BKRSLoad3L.class.getName(), toRestore.getComponent().getClassName());
        BKRSLoad3L restore = Robolectric.buildActivity(BKRSLoad3L.class, toRestore).setup().get();
        // BKRSLoad3L waits for an OK before restoring.
        waitToShow(restore, string(R.string.btOk));
        restore.serverAddress = "http://127.0.0.1:1"; // out of reach for the first try and its retry
        TestApp.find(restore.getWindow().getDecorView(), string(R.string.btOk)).performClick();
        TestApp.waitFor(() -> restore.retrybtn.getVisibility() == View.VISIBLE);
        assertTrue(restore.msg.getText().toString().contains(string(R.string.retry) + " ... "));
        // After pointing back at the test server, retry completes the restore with all three
        // records and the full note.
        restore.serverAddress = TestApp.server.url();
        restore.retrybtn.performClick();
        waitToShow(restore, string(R.string.rsSucc));
        assertEquals(3, count("FEDDK2123"));
        TimerDbHelper helper = new TimerDbHelper(RuntimeEnvironment.getApplication(), "SP3085T.db3", 1);
        try (Cursor notes = helper.getReadableDatabase().rawQuery("select notes from FEDDK2123NN", null)) {
            notes.moveToFirst();
            assertEquals(LONG_NOTE, notes.getString(0));
        }
        helper.close();

        // The items come back too: stopwatch Run and countdown Tea.
        MyTimer again = StateTest.restart();
        assertEquals("Run", ((StopwatchItem[]) field(again, "stopwatches"))[0].titleText.getText().toString());
        assertEquals("Tea", ((CountdownItem[]) field(again, "countdowns"))[0].itemTitle);
    }

    @Test
    public void recordPanelRefreshesAndDeletesTheCloudBackup() throws Exception {
        BKRS backup = BackupLocalTest.openBackup(signedInTimerWithData());
        backup.findViewById(R.id.rvSvBK).performClick();
        clickInDialog(string(R.string.ClBk));
        fillDialog(string(R.string.btOk), "secret1");
        waitToShow(Robolectric.buildActivity(BKRSLoad2L.class, next(backup)).setup().get(), string(R.string.bkSucc));
        // The progress counter is zeroed, so only the refresh below can bring it back to 3.
        prefs("MyTimerAcc").edit().putInt("intCPMProgressCount", 0).commit();

        backup = Robolectric.buildActivity(BKRS.class).setup().get();
        backup.findViewById(R.id.rvManBK).performClick();
        BKRSLoad1 panel = Robolectric.buildActivity(BKRSLoad1.class, next(backup)).setup().get();
        // Button 102 refreshes the cloud figures after the password, and button 101 with OK
        // deletes the cloud backup, showing delBKConf and setting the counter to 0.
        panel.findViewById(102).performClick();
        fillDialog(string(R.string.btOk), "secret1");
        TestApp.waitFor(() -> prefs("MyTimerAcc").getInt("intCPMProgressCount", 0) == 3);
        assertEquals(3, prefs("MyTimerAcc").getInt("intCPMProgressCount", 0));

        panel.findViewById(101).performClick();
        clickInDialog(string(R.string.btOk));
        waitToShow(panel, string(R.string.delBKConf));
        assertEquals(0, prefs("MyTimerAcc").getInt("intCPMProgressCount", -1));
    }
}
