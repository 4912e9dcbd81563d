/*
 * Tests ANS, the analysis screen opened from a stopwatch item's menu. Three durations are seeded
 * into the FEDDK2123 table of SP3085T.db3 under one key, then the tests check the figures, a graph
 * touch, two toggles, note storage and deletion. openAnalysis builds the data and reaches ANS
 * through the menu, so every test starts from the same screen. Durations are shown as
 * hours:minutes:seconds without zero padding.
 */
package com.jalrino.itimer;

import static com.jalrino.itimer.TestApp.clickInDialog;
import static com.jalrino.itimer.TestApp.prefs;
import static com.jalrino.itimer.TestApp.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    /**
     * This key is both the FEDDK210 preference value and the second column of every seeded row,
     * which ties the rows to the single stopwatch item.
     */
    static final long KEY = 1700000000L;

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** ANS as the item menu's "analysis" opens it, over three saved durations. */
    static ANS openAnalysis() throws Exception {
        TimerDbHelper helper = new TimerDbHelper(RuntimeEnvironment.getApplication(), "SP3085T.db3", 1);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The rows are (KEY + 3600*i, KEY, duration): the first column is spaced one hour apart
        // and the durations are 100, 200 and 250 seconds.
        int[] durations = {100, 200, 250};
        for (int i = 0; i < 3; i++)
            db.execSQL("insert into FEDDK2123 values(?, ?, ?)", new Object[] {KEY + 3600L * i, KEY, durations[i]});
        helper.close();
        // With pm_size 1 and FEDDK210 = KEY, MyTimer restores one stopwatch titled Run, and its
        // analysis finds these rows.
        prefs("MyTimer").edit().putInt("pm_size", 1).putLong("FEDDK210", KEY).putString("pm_tvItem0", "Run").commit();
        MyTimer timer = TestApp.startMyTimer().get();
        StopwatchItem item = ((StopwatchItem[]) TestApp.field(timer, "stopwatches"))[0];
        // The option button opens a list whose entry 1 starts ANS; the intent is captured from the
        // shadow and built by hand.
        item.optionButton.performClick();
        TestApp.idle();
        TestApp.clickItem(1);
        Intent intent = Shadows.shadowOf((Activity) timer).getNextStartedActivity();
        return Robolectric.buildActivity(ANS.class, intent).setup().get();
    }

    @Test
    public void showsTheFiguresAndATouchSelectsAnEntry() throws Exception {
        ANS ans = openAnalysis();
        assertEquals("Run", text(ans, R.id.tvProfileName));
        // 250 s is 0:4:10 and 100 s is 0:1:40. The mean 550/3 = 183.3 s is shown truncated as
        // 0:3:3, and the total 550 s as 0:9:10.
        assertEquals("0:4:10", text(ans, R.id.tvMax));
        assertEquals("0:1:40", text(ans, R.id.tvMin));
        assertEquals("0:3:3", text(ans, R.id.tvAvg));
        assertEquals("0:9:10", text(ans, R.id.tvTotal));
        assertEquals(string(R.string.accumulate) + ": 3", text(ans, R.id.tvTotalT));
        // Before any touch, tvDuration shows 0:4:10, which is both the last and the largest
        // duration.
        assertEquals("0:4:10", text(ans, R.id.tvDuration));

        GraphView graph = (GraphView) ((LinearLayout) ans.findViewById(R.id.loCContentGV)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A touch at x 0, y 10 turns the cursor on and selects the first entry, 100 s.
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 10, 0));
        assertTrue(graph.showCursor);
        assertEquals("0:1:40", text(ans, R.id.tvDuration));

        // Clicking view 3000 leaves showBars false, and view 3001 leaves showMark false.
        ans.findViewById(3000).performClick();
        assertFalse(graph.showBars);
        ans.findViewById(3001).performClick();
        assertFalse(graph.showMark);
    }

    @Test
    public void notesAreSavedThenUpdatedAndDeleteRemovesTheRecords() throws Exception {
        ANS ans = openAnalysis();
        // imagen opens the notes editor, whose empty state shows the clickAdd hint.
        ans.findViewById(R.id.imagen).performClick();
        LinedEditText notes = ans.notesView;
        assertEquals(string(R.string.clickAdd), notes.getHint().toString());
        notes.append("Good run");
        // Saving appends a blank line and today's date in EEE MMM d yyyy form, so the stored text
        // starts with the typed words.
        ans.findViewById(R.id.imgSave).performClick();
        assertEquals("OK!", ShadowToast.getTextOfLatestToast());
        String today = new SimpleDateFormat("EEE MMM d yyyy").format(new Date());
        assertTrue(notes.getText().toString(), notes.getText().toString().startsWith("Good run\n\n" + today));
        // Saving again after replacing the text updates the one FEDDK2123NN row instead of adding
        // a second, and the row matches what the editor shows.
        notes.setText("Better");
        ans.findViewById(R.id.imgSave).performClick();
        TimerDbHelper helper = new TimerDbHelper(RuntimeEnvironment.getApplication(), "SP3085T.db3", 1);
        try (Cursor rows = helper.getReadableDatabase().rawQuery("select notes from FEDDK2123NN", null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals(notes.getText().toString(), rows.getString(0));
            assertTrue(rows.getString(0).startsWith("Better\n\n"));
        }

        // Delete, confirmed with OK, removes all three FEDDK2123 rows and finishes the activity.
        ans.findViewById(R.id.bt_delete).performClick();
        clickInDialog(string(R.string.btOk));
        assertTrue(ans.isFinishing());
        try (Cursor rows = helper.getReadableDatabase().rawQuery("select count(1) from FEDDK2123", null)) {
            rows.moveToFirst();
            assertEquals(0, rows.getInt(0));
        }
        helper.close();
    }

    @Test
    public void anIdOfZeroShowsTheError() {
        // Started without extras, ANS has an ID of 0 and reports it in a toast.
        Robolectric.buildActivity(ANS.class).setup();
        assertEquals("Error: ID = 0", ShadowToast.getTextOfLatestToast());
    }
}
