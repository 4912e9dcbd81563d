/*
 * Follows the first-launch path from MyTimer through the cover screen and the tutorial pages back
 * to MyTimer, and checks that a later launch no longer hands over. It also covers Test1's text
 * extra and the stored language choice. Each screen is built from the intent the previous one
 * started, taken from Robolectric's started-activity queue, so the tests perform the hand-overs
 * one at a time.
 */
package com.jalrino.itimer;

import static com.jalrino.itimer.TestApp.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    /**
     * Removes and returns the next intent the screen started, or null when there is none; each
     * call consumes one.
     */
    static Intent next(Activity screen) {
        return Shadows.shadowOf(screen).getNextStartedActivity();
    }

    /** The first launch's path: MyTimer, the cover, a tap, the tutorial pages. */
    static Tutorial openTutorialFromFirstLaunch() throws Exception {
        TestApp.pointAtServer();
        // Only created: without startMyTimer's preferences this counts as a first launch, and
        // MyTimer starts the cover.
        MyTimer first = Robolectric.buildActivity(MyTimer.class, TestApp.launchIntent()).create().get();
        TutorialCV cover = Robolectric.buildActivity(TutorialCV.class, next(first)).setup().get();
        // Tapping frame1 closes the cover and starts the tutorial.
        cover.findViewById(R.id.frame1).performClick();
        assertTrue(cover.isFinishing());
        return Robolectric.buildActivity(Tutorial.class, next(cover)).setup().get();
    }

    @Test
    public void lastTutorialPageReturnsToMyTimerWhichNoLongerHandsOver() throws Exception {
        Tutorial tutorial = openTutorialFromFirstLaunch();
        TextView forward = (TextView) TestApp.find(tutorial.getWindow().getDecorView(), ">");
        TextView back = (TextView) TestApp.find(tutorial.getWindow().getDecorView(), "<");
        // Forward then back returns to the first page; each pass(1000) lets the tap's delayed work
        // run before the next tap.
        forward.performClick();
        TestApp.pass(1000);
        back.performClick();
        TestApp.pass(1000);
        // Five forwards reach the last page without finishing; one more leaves the tutorial for
        // MyTimer.
        for (int page = 1; page < 6; page++) {
            forward.performClick();
            TestApp.pass(1000);
        }
        assertFalse(tutorial.isFinishing());
        forward.performClick();
        assertTrue(tutorial.isFinishing());
        Intent toTimer = next(tutorial);
        assertEquals(MyTimer.class.getName(), toTimer.getComponent().getClassName());

        // resume stops MyTimer's wall-clock tick timer before the checks.
        ActivityController<MyTimer> timer = TestApp.resume(Robolectric.buildActivity(MyTimer.class, toTimer).setup());
        assertEquals(4, timer.get().getTabHost().getTabWidget().getTabCount());
        // Pausing saves blnFirstL as false, so the next launch stays on MyTimer instead of
        // finishing.
        timer.pause();
        assertFalse(prefs("MyTimer").getBoolean("blnFirstL", true));
        MyTimer again = Robolectric.buildActivity(MyTimer.class, TestApp.launchIntent()).create().get();
        assertFalse(again.isFinishing());
    }

    @Test
    public void backInTheTutorialReturnsToMyTimer() throws Exception {
        Tutorial tutorial = openTutorialFromFirstLaunch();
        // The back key also returns to MyTimer, marking the intent with type 11.
        tutorial.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent toTimer = next(tutorial);
        assertEquals(MyTimer.class.getName(), toTimer.getComponent().getClassName());
        assertEquals(11, toTimer.getByteExtra("type", (byte) 0));
    }

    @Test
    public void test1ShowsItsExtra() {
        Intent shown = new Intent().setClassName("com.jalrino.itimer", Test1.class.getName()).putExtra("he", "hello");
        Test1 screen = Robolectric.buildActivity(Test1.class, shown).setup().get();
        assertEquals("hello", ((TextView) screen.findViewById(R.id.cvLogo)).getText().toString());
        // Without the he extra the text is empty.
        Test1 empty = Robolectric.buildActivity(Test1.class).setup().get();
        assertEquals("", ((TextView) empty.findViewById(R.id.cvLogo)).getText().toString());
    }

    @Test
    public void chosenLanguageAppliesToEveryScreen() throws Exception {
        // Other screens also read btyLang from the MyTimer preferences: 13 gives simplified
        // Chinese in Test1, and 2 gives German in MyTimer.
        prefs("MyTimer").edit().putInt("btyLang", 13).commit();
        Test1 screen = Robolectric.buildActivity(Test1.class).setup().get();
        assertEquals(java.util.Locale.SIMPLIFIED_CHINESE, screen.getResources().getConfiguration().getLocales().get(0));
        prefs("MyTimer").edit().putInt("btyLang", 2).commit();
        MyTimer timer = TestApp.startMyTimer().get();
        assertEquals("de", timer.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
