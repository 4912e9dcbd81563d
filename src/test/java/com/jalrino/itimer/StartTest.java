/*
 * Checks both start paths of MyTimer from its launcher intent. On a first launch it starts
 * TutorialCV and finishes; once blnFirstL is stored as false, it sets up four tabs with the
 * stopwatch showing 0:0:0.
 */
package com.jalrino.itimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartShowsFourTabsAndFirstLaunchHandsOverToTutorial() throws Exception {
        TestApp.pointAtServer();
        Intent launch = TestApp.launchIntent();
        // Only create is run, so the hand-over is seen before the activity would resume.
        MyTimer first = Robolectric.buildActivity(MyTimer.class, launch).create().get();
        assertEquals(TutorialCV.class.getName(),
                Shadows.shadowOf((Activity) first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // The flag is written through the application context with commit, so the next build reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyTimer", 0).edit()
                .putBoolean("blnFirstL", false).commit();
        // The same launch intent is reused; only the stored flag differs from the first start.
        MyTimer timer = TestApp.resume(Robolectric.buildActivity(MyTimer.class, launch).setup()).get();
        TabHost tabHost = timer.getTabHost();
        assertEquals(4, tabHost.getTabWidget().getTabCount());
        assertEquals("0:0:0", ((TextView) timer.findViewById(R.id.tvStopWatch)).getText().toString());
    }
}
