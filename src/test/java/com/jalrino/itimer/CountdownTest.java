/*
 * Tests countdown items on MyTimer: adding by duration or target date, ticking, finishing,
 * renaming, colours, deletion, stopping and the cap on the number of items. Ticks are driven by
 * calling timer.tickRunnable directly, and each call takes one second off, so no real time has to
 * pass. Items are added through the add button, with dialogs filled in the order MyTimer shows
 * them: title, a choice list, then either date and time pickers or a four-field duration dialog.
 */
package com.jalrino.itimer;

import static com.jalrino.itimer.TestApp.clickInDialog;
import static com.jalrino.itimer.TestApp.clickItem;
import static com.jalrino.itimer.TestApp.field;
import static com.jalrino.itimer.TestApp.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountdownTest {
    /**
     * View id of the add button, which is disabled once ten countdowns exist.
     */
    static final int ADD = 3006;
    MyTimer timer;

    CountdownItem item(int i) throws Exception {
        return ((CountdownItem[]) field(timer, "countdowns"))[i];
    }

    /**
     * Fills only the title dialog; the choice list that follows is left for the caller to pick
     * from or dismiss.
     */
    void add(String name) {
        timer.findViewById(ADD).performClick();
        TestApp.fillDialog(string(R.string.btOk), name);
    }

    /**
     * List entry 1 leads to the duration dialog, where only the fourth field gets the seconds.
     */
    void addForSeconds(String name, String seconds) {
        add(name);
        clickItem(1);
        TestApp.fillDialog(string(R.string.btOk), "", "", "", seconds);
    }

    @Test
    public void addedCountdownTicksDownAndFinishesWithToastNotificationAndVibration() throws Exception {
        timer = TestApp.startMyTimer().get();
        // An empty title is shown as ---.
        addForSeconds("", "2");
        CountdownItem item = item(0);
        assertEquals("---", item.itemTitle);
        assertTrue(item.running);
        assertEquals(2, item.seconds);
        // With 2 s, two ticks reach 0:0:0 while the item is still running, and the third tick
        // finishes it.
        timer.tickRunnable.run();
        timer.tickRunnable.run();
        assertEquals("0:0:0", item.timeText.getText().toString());
        timer.tickRunnable.run();
        assertFalse(item.running);
        // Finishing toasts the title plus cdFinished, posts notification id 1 with the title as
        // its text and vibrates for 2000 ms.
        assertEquals(item.titleText.getText() + " " + string(R.string.cdFinished), ShadowToast.getTextOfLatestToast());
        NotificationManager manager = (NotificationManager) timer.getSystemService(NotificationManager.class);
        Notification notice = Shadows.shadowOf(manager).getNotification(1);
        assertEquals(item.titleText.getText().toString(), notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2000, Shadows.shadowOf(timer.vibrator).getMilliseconds());
    }

    @Test
    public void targetByDateAndTimeRefusesAPastMoment() throws Exception {
        timer = TestApp.startMyTimer().get();
        add("Trip");
        // List entry 0 chooses a target date; yesterday is refused with dateInvalid and the item
        // stays stopped.
        clickItem(0);
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -1);
        pickDateTime(past);
        assertEquals(string(R.string.dateInvalid), ShadowToast.getTextOfLatestToast());
        assertFalse(item(0).running);

        // The option menu's entry 0 reopens the choice list, whose entry 0 is again the date.
        item(0).optionButton.performClick();
        TestApp.idle();
        clickItem(0);
        clickItem(0);
        Calendar future = Calendar.getInstance();
        future.add(Calendar.DAY_OF_MONTH, 2);
        pickDateTime(future);
        assertTrue(item(0).running);
        // The comparison is at minute precision, since the time picker sets only hour and minute;
        // savedYear keeps the picked year.
        assertEquals(future.getTimeInMillis() / 60000, item(0).savedTime / 60000);
        assertEquals(future.get(Calendar.YEAR), item(0).savedYear);
    }

    /**
     * Sets and confirms the date picker, then idles so the time picker appears, then sets and
     * confirms that.
     */
    void pickDateTime(Calendar when) {
        DatePickerDialog date = (DatePickerDialog) TestApp.dialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        TimePickerDialog time = (TimePickerDialog) TestApp.dialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    @Test
    public void optionsMenuRenamesColoursAndDeletes() throws Exception {
        timer = TestApp.startMyTimer().get();
        addForSeconds("Tea", "300");
        CountdownItem item = item(0);

        item.optionButton.performClick();
        TestApp.idle();
        clickItem(1);
        // A title containing * is refused with invalidChar followed by the forbidden characters *
        // and ^, and the title stays Tea.
        TestApp.fillDialog(string(R.string.btOk), "Te*a");
        assertEquals(string(R.string.invalidChar) + "\n* ^", ShadowToast.getTextOfLatestToast());
        assertEquals("Tea", item.itemTitle);
        item.optionButton.performClick();
        TestApp.idle();
        clickItem(1);
        TestApp.fillDialog(string(R.string.btOk), "Green tea");
        // An accepted rename shows the new title followed by a parenthesised part.
        assertTrue(item.titleText.getText().toString().startsWith("Green tea ("));

        item.optionButton.performClick();
        TestApp.idle();
        // Entries 2 and 3 open the colour dialogs. Bars set to 255,0,0 give Color.RED text, and
        // 0,0,255 give a Color.BLUE background.
        clickItem(2);
        setBars(255, 0, 0);
        assertEquals(Color.RED, item.textColor);
        item.optionButton.performClick();
        TestApp.idle();
        clickItem(3);
        setBars(0, 0, 255);
        assertEquals(Color.BLUE, item.backgroundColor);

        item.optionButton.performClick();
        TestApp.idle();
        clickItem(4);
        clickInDialog(string(R.string.btOk));
        // Entry 4 with OK deletes the item: its slot becomes null and its row leaves the parent
        // layout.
        assertNull(item(0));
        assertEquals(null, item.rowLayout.getParent());
    }

    /**
     * The bars are collected in layout order and taken as red, green and blue; OK then applies
     * them.
     */
    static void setBars(int red, int green, int blue) {
        List<View> bars = new ArrayList<>();
        TestApp.collect(TestApp.dialog().getWindow().getDecorView(), SeekBar.class, bars);
        ((SeekBar) bars.get(0)).setProgress(red);
        ((SeekBar) bars.get(1)).setProgress(green);
        ((SeekBar) bars.get(2)).setProgress(blue);
        clickInDialog(string(R.string.btOk));
    }

    @Test
    public void stopAsksFirstAndAtMostTenCanBeAdded() throws Exception {
        timer = TestApp.startMyTimer().get();
        // An item added without a duration is idle, and its reset button only shows the -_-?
        // toast.
        add("Idle");
        TestApp.dialog().dismiss();
        item(0).resetButton.performClick();
        assertEquals("-_-?", ShadowToast.getTextOfLatestToast());
        addForSeconds("Egg", "60");
        // A running item's reset asks for OK first, then the item stops and shows 0:0:0.
        item(1).resetButton.performClick();
        TestApp.idle();
        clickInDialog(string(R.string.btOk));
        assertFalse(item(1).running);
        assertEquals("0:0:0", item(1).timeText.getText().toString());

        // Adds items 2 to 9, ten in all with Idle and Egg, after which ADD is disabled.
        for (int i = 2; i < 10; i++) {
            add("n" + i);
            TestApp.dialog().dismiss();
        }
        assertFalse(timer.findViewById(ADD).isEnabled());
    }
}
