/*
 * Drives the first tab's stopwatch through its buttons by id and advances time by running
 * timer.tickRunnable directly, one call per second, so no real clock is involved. shown and log
 * read the main display and the mark list. click performs a click and then idles the looper so
 * dialogs and posted work settle. The tests cover counting up with lap and segment marks, counting
 * down from a set time, the vibration switch in the sound settings, and the carrying of set-time
 * fields into hours.
 */
package com.jalrino.itimer;

import static com.jalrino.itimer.TestApp.clickInDialog;
import static com.jalrino.itimer.TestApp.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class MainStopwatchTest {
    // the ids MyTimer gives its tab 1 buttons
    static final int START = 3001, RESET = 3002, SET_TIME = 3003, LAP = 3004, SEGMENT = 3005;
    /**
     * Set by each test from TestApp.startMyTimer before any helper runs; the helpers dereference
     * it without a check.
     */
    MyTimer timer;

    String shown() {
        return ((TextView) timer.findViewById(R.id.tvStopWatch)).getText().toString();
    }

    String log() {
        return ((TextView) timer.findViewById(R.id.tvStopWatchMark)).getText().toString();
    }

    void click(int id) {
        timer.findViewById(id).performClick();
        TestApp.idle();
    }

    void tick(int seconds) {
        // Each run counts as one second in the assertions below, e.g. tick(61) moves 0:0:0 to
        // 0:1:1.
        for (int i = 0; i < seconds; i++) timer.tickRunnable.run();
    }

    void setTime(String hours, String minutes, String seconds) {
        click(SET_TIME);
        // The three texts fill the dialog's fields in hours, minutes, seconds order before its OK
        // button is pressed.
        TestApp.fillDialog(string(R.string.btOk), hours, minutes, seconds);
    }

    @Test
    public void countsUpWithLapAndSegmentMarksThenResets() throws Exception {
        timer = TestApp.startMyTimer().get();
        click(START);
        tick(3);
        assertEquals("0:0:3", shown());
        click(LAP);
        tick(2);
        click(LAP);
        // Laps show the time since the previous lap: 3 s, then 2 more seconds, give 0:0:3 followed
        // by 0:0:2.
        assertTrue(log(), log().contains(string(R.string.btMarkST) + " 0:0:3\n" + string(R.string.btMarkST) + " 0:0:2"));
        click(SEGMENT);
        // The segment mark shows the total since start, 3 + 2 = 5 s, and the display restarts at
        // zero.
        assertTrue(log().endsWith(string(R.string.btMarkSC) + " 0:0:5"));
        assertEquals("0:0:0", shown());
        tick(61);
        assertEquals("0:1:1", shown());
        click(START);
        assertTrue(log().contains(string(R.string.swMarkStop)));
        tick(1);
        // After stopping, a tick no longer advances the display.
        assertEquals("0:1:1", shown());

        click(RESET);
        clickInDialog(string(R.string.btOk));
        assertEquals("0:0:0", shown());
        // Reset needs confirmation in a dialog and clears both the display and the mark list.
        assertEquals("", log());
    }

    @Test
    public void countsDownFromTheSetTimeAndRestoresItAtTheEnd() throws Exception {
        timer = TestApp.startMyTimer().get();
        click(R.id.rgbtnDown);
        click(START);
        // In count-down mode with no time set, START only shows a toast and LAP stays disabled.
        assertEquals(string(R.string.zeroCount), ShadowToast.getTextOfLatestToast());
        assertFalse(timer.findViewById(LAP).isEnabled());

        // The non-numeric minute field and the empty hour field count as zero, and 90 s carry into
        // 0:1:30.
        setTime("", "x", "90");
        assertEquals("0:1:30", shown());
        click(START);
        tick(30);
        assertEquals("0:1:0", shown());
        tick(60);
        assertEquals("0:0:0", shown());
        tick(1);
        // One tick past zero restores the set time and puts the Start label back on the button, so
        // the countdown has stopped.
        assertEquals("0:1:30", shown());
        assertEquals(string(R.string.btStart), ((TextView) timer.findViewById(START)).getText().toString());
        ShadowTextToSpeech speech = Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Count down has finished", speech.getLastSpokenText());
        // The end is also spoken through text-to-speech and vibrates for 2000 ms.
        assertEquals(2000, Shadows.shadowOf(timer.vibrator).getMilliseconds());
    }

    @Test
    public void vibrationTurnedOffInTheSoundSettingsStaysOffAtTheEnd() throws Exception {
        timer = TestApp.startMyTimer().get();
        // 2002 opens the sound settings dialog; its third checkbox is clicked to turn vibration
        // off.
        click(2002);
        List<View> boxes = new ArrayList<>();
        TestApp.collect(TestApp.dialog().getWindow().getDecorView(), CheckBox.class, boxes);
        boxes.get(2).performClick();
        clickInDialog(string(R.string.btOk));
        click(R.id.rgbtnDown);
        setTime("", "", "1");
        click(START);
        tick(2);
        // With 1 s set, two ticks run past the end, so the display is back at 0:0:1 and no
        // vibration was recorded.
        assertEquals("0:0:1", shown());
        assertEquals(0, Shadows.shadowOf(timer.vibrator).getMilliseconds());
    }

    @Test
    public void setTimeCarriesSecondsAndMinutesIntoHours() throws Exception {
        timer = TestApp.startMyTimer().get();
        setTime("1", "75", "3600");
        // 1 h + 75 min + 3600 s = 1 h + 1 h 15 min + 1 h = 3:15:0.
        assertEquals("3:15:0", shown());
        setTime("", "", "");
        // All-empty fields give zero.
        assertEquals("0:0:0", shown());
    }
}
