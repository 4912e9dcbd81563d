/*
 * Checks MyTimer's settings buttons, reached by ids 2000 plus a setting number, and what each
 * leaves on screen, in preferences or as started intents. open clicks one such button and idles
 * the looper. only picks the which-th view of a type in the current dialog. started pops the next
 * intent the activity launched. Saved values are asserted only after controller.pause has run.
 */
package com.jalrino.itimer;

import static com.jalrino.itimer.TestApp.clickInDialog;
import static com.jalrino.itimer.TestApp.prefs;
import static com.jalrino.itimer.TestApp.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Shader;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Assigned at the start of each test; every helper reads it.
     */
    MyTimer timer;

    void open(int setting) {
        // Setting numbers used below, as the assertions after each bear out: 2 sound, 3 language,
        // 4 grid, 5 night mode, 6 background colour, 7 text colour, 8 manual, 9 share, 10 about.
        timer.findViewById(2000 + setting).performClick();
        TestApp.idle();
    }

    View only(Class<?> type, int which) {
        List<View> found = new ArrayList<>();
        TestApp.collect(TestApp.dialog().getWindow().getDecorView(), type, found);
        // Throws IndexOutOfBoundsException if fewer than which + 1 views of the type are found.
        return found.get(which);
    }

    Intent started() {
        // Each call consumes one intent, so consecutive calls see successive starts.
        return Shadows.shadowOf((Activity) timer).getNextStartedActivity();
    }

    @Test
    public void soundGridNightModeAndColours() throws Exception {
        ActivityController<MyTimer> controller = TestApp.startMyTimer();
        timer = controller.get();
        open(2);
        // Clicks the second checkbox of the sound dialog; after pause, boolSTone is found stored
        // as false.
        only(CheckBox.class, 1).performClick();
        clickInDialog(string(R.string.btOk));
        open(4);
        ((SeekBar) only(SeekBar.class, 0)).setProgress(3);
        clickInDialog(string(R.string.btOk));
        BitmapDrawable grid = (BitmapDrawable) timer.findViewById(R.id.lo_grid1).getBackground();
        assertEquals(Shader.TileMode.REPEAT, grid.getTileModeX());
        open(5);
        only(CheckBox.class, 0).performClick();
        clickInDialog(string(R.string.btOk));
        assertEquals(Color.BLACK, ((ColorDrawable) timer.findViewById(R.id.tab4).getBackground()).getColor());
        open(5);
        // A second click on the same checkbox turns night mode off again before the background
        // colour is picked.
        only(CheckBox.class, 0).performClick();
        clickInDialog(string(R.string.btOk));
        open(6);
        // CountdownTest.setBars moves the colour dialog's bars to these red, green and blue
        // values, as the Color.rgb check shows.
        CountdownTest.setBars(0, 128, 0);
        assertEquals(Color.rgb(0, 128, 0), ((ColorDrawable) timer.findViewById(R.id.tab4).getBackground()).getColor());
        open(7);
        CountdownTest.setBars(255, 0, 0);
        assertEquals(Color.RED, timer.gpsTime.getCurrentTextColor());
        // The activity saves its settings on pause, so the preference checks follow this call.
        controller.pause();
        assertFalse(prefs("MyTimer").getBoolean("boolSTone", true));
        assertEquals(3, prefs("MyTimer").getInt("intGridType", 0));
        assertEquals(Color.rgb(0, 128, 0), prefs("MyTimer").getInt("bsc", 0));
    }

    @Test
    public void nightModeReminderAtStart() throws Exception {
        TestApp.pointAtServer();
        // With blnFirstL false, the hand-over to the tutorial seen in StartTest does not happen,
        // and MyTimer itself shows the night-mode reminder dialog.
        prefs("MyTimer").edit().putBoolean("blnFirstL", false).commit();
        ActivityController<MyTimer> controller = TestApp.resume(
                Robolectric.buildActivity(MyTimer.class, TestApp.launchIntent()).setup());
        timer = controller.get();
        View ok = TestApp.find(TestApp.dialog().getWindow().getDecorView(), string(R.string.btOk));
        // Checks that the reminder's OK button was given a nonzero text size.
        assertTrue(((android.widget.TextView) ok).getTextSize() > 0);
        clickInDialog(string(R.string.btOk));
        assertEquals(Color.BLACK, ((ColorDrawable) timer.findViewById(R.id.tab4).getBackground()).getColor());
        controller.pause();
        assertFalse(prefs("MyTimer").getBoolean("blnLaunchR", true));
        // Accepting the reminder turns night mode on and stores blnLaunchR as false.
        assertTrue(prefs("MyTimer").getBoolean("boolNightModeOn", false));
    }

    @Test
    public void languageIsSavedOnlyOnOk() throws Exception {
        timer = TestApp.startMyTimer().get();
        open(3);
        // Setting 3 starts UnloadActivity instead of opening a dialog; the same intent builds it
        // twice below.
        Intent picker = started();
        UnloadActivity unload = Robolectric.buildActivity(UnloadActivity.class, picker).setup().get();
        // The language spinner is the third child of lo1.
        Spinner spinner = (Spinner) ((android.view.ViewGroup) unload.findViewById(R.id.lo1)).getChildAt(2);
        spinner.setSelection(2);
        TestApp.idle();
        unload.onBackPressed();
        // Leaving with back discards the choice, so btyLang stays 0.
        assertEquals(0, prefs("MyTimer").getInt("btyLang", 0));

        unload = Robolectric.buildActivity(UnloadActivity.class, picker).setup().get();
        spinner = (Spinner) ((android.view.ViewGroup) unload.findViewById(R.id.lo1)).getChildAt(2);
        spinner.setSelection(2);
        TestApp.idle();
        TestApp.find(unload.getWindow().getDecorView(), string(R.string.btOk)).performClick();
        // OK stores the picked index 2; the intent UnloadActivity then starts brings MyTimer back
        // with a German locale.
        assertEquals(2, prefs("MyTimer").getInt("btyLang", 0));
        Intent back = Shadows.shadowOf(unload).getNextStartedActivity();
        MyTimer german = TestApp.resume(Robolectric.buildActivity(MyTimer.class, back).setup()).get();
        assertEquals("de", german.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void manualShareAndAbout() throws Exception {
        timer = TestApp.startMyTimer().get();
        AppServer server = TestApp.server;
        open(8);
        // Setting 8 starts Tutorial, and setting 9 starts a chooser that wraps an ACTION_SEND
        // intent.
        assertEquals(Tutorial.class.getName(), started().getComponent().getClassName());
        open(9);
        Intent share = started();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        open(10);
        clickInDialog(string(R.string.website));
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        open(10);
        clickInDialog(string(R.string.terms));
        assertNotNull(only(WebView.class, 0));
        // The terms dialog is dismissed directly before the about dialog is opened again.
        TestApp.dialog().dismiss();
        open(10);
        clickInDialog(string(R.string.suggest));
        // Suggest offers email, which starts a mailto intent, and message, which opens a text
        // dialog whose ">" button posts the text.
        clickInDialog(string(R.string.email));
        assertEquals("mailto:support@apps.example", started().getDataString());
        open(10);
        clickInDialog(string(R.string.suggest));
        clickInDialog(string(R.string.message));
        TestApp.fillDialog(">", "More colours");
        // As in ExitTest, the post is awaited; it must carry the text in encoded form as errMsg,
        // together with id2=14.
        TestApp.waitFor(() -> server.posts.stream().anyMatch(post -> post.contains("errMsg=TW9yZSBjb2xvdXJz&")));
        assertTrue(server.posts.stream().anyMatch(post -> post.contains("id2=14&") && post.contains("errMsg=TW9yZSBjb2xvdXJz&")));
    }
}
