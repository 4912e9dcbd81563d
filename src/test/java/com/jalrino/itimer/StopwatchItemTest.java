/*
 * Covers the per-item stopwatches on the stopwatch tab: adding items, running them by ticks,
 * saving records into FEDDK2123, the options menu, and the start-all and stop-all confirmations.
 * Items are read from MyTimer's stopwatches array by index. records packs the count of saved rows
 * and the first row's duration into one int for compact assertions.
 */
package com.jalrino.itimer;

import static com.jalrino.itimer.TestApp.clickInDialog;
import static com.jalrino.itimer.TestApp.clickItem;
import static com.jalrino.itimer.TestApp.field;
import static com.jalrino.itimer.TestApp.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StopwatchItemTest {
    /**
     * Button ids for adding an item and for starting or stopping all items.
     */
    static final int ADD = 3007, START_ALL = 3008, STOP_ALL = 3009;
    MyTimer timer;

    StopwatchItem item(int i) throws Exception {
        // A slot can be null, as after a delete.
        return ((StopwatchItem[]) field(timer, "stopwatches"))[i];
    }

    void add(String name) {
        timer.findViewById(ADD).performClick();
        TestApp.fillDialog(string(R.string.btOk), name);
    }

    /**
     * Starts the item, runs the given number of one-second ticks, then stops it, so the item holds
     * that many seconds.
     */
    void run(StopwatchItem item, int seconds) {
        item.startStopButton.performClick();
        for (int i = 0; i < seconds; i++) timer.tickRunnable.run();
        item.startStopButton.performClick();
    }

    void menu(StopwatchItem item, int choice) {
        item.optionButton.performClick();
        TestApp.idle();
        // Picks a menu entry by position; the tests below use 0 save, 1 analysis, 2 rename, 3 text
        // colour, 4 background colour and 5 delete.
        clickItem(choice);
    }

    /** The count of records kept under the key times 1000, plus the first one's duration. */
    static int records(long key) {
        TimerDbHelper helper = new TimerDbHelper(RuntimeEnvironment.getApplication(), "SP3085T.db3", 1);
        try (Cursor rows = helper.getReadableDatabase()
                .rawQuery("select duration from FEDDK2123 where lnDBKey = ?", new String[] {Long.toString(key)})) {
            // One record of 3 s gives 1 * 1000 + 3 = 1003; no rows give 0. Durations below 1000
            // keep the two parts apart.
            return rows.moveToFirst() ? rows.getCount() * 1000 + rows.getInt(0) : 0;
        } finally {
            // The helper is closed even when the query throws.
            helper.close();
        }
    }

    @Test
    public void addedItemRunsAndItsTimeIsSavedAsARecord() throws Exception {
        timer = TestApp.startMyTimer().get();
        add("Run");
        StopwatchItem item = item(0);
        assertNotNull(item.rowLayout.getParent());
        assertEquals("Run", item.titleText.getText().toString());
        item.startStopButton.performClick();
        // Reset is disabled while the item runs.
        assertFalse(item.resetButton.isEnabled());
        for (int i = 0; i < 3; i++) timer.tickRunnable.run();
        assertEquals("0:0:3", item.timeText.getText().toString());
        item.startStopButton.performClick();
        assertFalse(item.running);

        item.resetButton.performClick();
        // The view with id 1 in the reset dialog leads to a second dialog whose OK saves the time
        // as a record.
        TestApp.dialog().getWindow().getDecorView().findViewById(1).performClick();
        TestApp.idle();
        clickInDialog(string(R.string.btOk));
        assertEquals(String.format(string(R.string.AddedMemeory), 1), ShadowToast.getTextOfLatestToast());
        assertEquals(1003, records(item.startTime));
        assertEquals("0:0:0", item.timeText.getText().toString());
        item.resetButton.performClick();
        // A second reset, with the time already at 0:0:0, only yields this toast.
        assertEquals("-_-?", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startAllAndStopAllAskFirst() throws Exception {
        timer = TestApp.startMyTimer().get();
        add("A");
        add("B");
        timer.findViewById(START_ALL).performClick();
        // Cancel leaves every item stopped; OK then starts both and shows the startAllC toast.
        clickInDialog(string(R.string.btCancel));
        assertFalse(item(0).running);
        timer.findViewById(START_ALL).performClick();
        clickInDialog(string(R.string.btOk));
        assertTrue(item(0).running && item(1).running);
        assertEquals(string(R.string.startAllC), ShadowToast.getTextOfLatestToast());
        timer.findViewById(STOP_ALL).performClick();
        clickInDialog(string(R.string.btOk));
        assertFalse(item(0).running || item(1).running);
    }

    @Test
    public void optionsMenuSavesOpensAnalysisRenamesColoursAndDeletes() throws Exception {
        timer = TestApp.startMyTimer().get();
        add("Run");
        StopwatchItem item = item(0);
        run(item, 4);
        menu(item, 0);
        clickInDialog(string(R.string.btOk));
        // Saving 4 s gives one record: 1 * 1000 + 4.
        assertEquals(1004, records(item.startTime));

        menu(item, 1);
        Intent analysis = Shadows.shadowOf((Activity) timer).getNextStartedActivity();
        assertEquals(ANS.class.getName(), analysis.getComponent().getClassName());
        // The analysis screen receives the item's startTime and name as extras.
        assertEquals(item.startTime, analysis.getLongExtra("DDRecooID2", 0));
        assertEquals("Run", analysis.getStringExtra("DDRecooNam"));

        menu(item, 2);
        TestApp.fillDialog(string(R.string.btOk), "Jog");
        assertEquals("Jog", item.titleText.getText().toString());
        menu(item, 3);
        CountdownTest.setBars(255, 0, 0);
        assertEquals(Color.RED, item.timeText.getCurrentTextColor());
        menu(item, 4);
        CountdownTest.setBars(0, 0, 255);
        assertEquals(Color.BLUE, ((ColorDrawable) item.rowLayout.getBackground()).getColor());

        menu(item, 5);
        clickInDialog(string(R.string.btOk));
        // Delete empties the array slot, detaches the row and removes the item's records.
        assertNull(item(0));
        assertNull(item.rowLayout.getParent());
        assertEquals(0, records(item.startTime));
    }

    @Test
    public void atMostTenItems() throws Exception {
        timer = TestApp.startMyTimer().get();
        for (int i = 0; i < 10; i++) add("n" + i);
        // After ten items, ADD is disabled.
        assertFalse(timer.findViewById(ADD).isEnabled());
    }
}
