/*
 * Exercises MyTimer's back-key exit flow. A quit confirmation comes first, and then, depending on
 * the start count stored under "usCN", either a plain finish or a rating dialog. In the rating
 * dialog, the number of stars decides between opening the store and asking for a suggestion. The
 * helpers run in test order: startedTimes seeds the count before launch, back sends the key and
 * drains the looper, and rate sets the first RatingBar of the open dialog.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    static MyTimer startedTimes(int before) throws Exception {
        TestApp.pointAtServer();
        // The count is written with commit before startMyTimer, so the activity reads the seeded
        // value when it starts.
        prefs("MyTimer").edit().putInt("usCN", before).commit();
        return TestApp.startMyTimer().get();
    }

    static void back(MyTimer timer) {
        // Only an ACTION_DOWN event is delivered; the idle call afterwards lets the resulting
        // dialog appear before the test searches for it.
        timer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestApp.idle();
    }

    static void rate(int stars) {
        List<View> bars = new ArrayList<>();
        // Assumes the open dialog holds at least one RatingBar; get(0) throws if none is found.
        TestApp.collect(TestApp.dialog().getWindow().getDecorView(), RatingBar.class, bars);
        ((RatingBar) bars.get(0)).setRating(stars);
    }

    @Test
    public void backAsksToQuitThenSavesAndCloses() throws Exception {
        MyTimer timer = startedTimes(0);
        back(timer);
        assertTrue(TestApp.find(TestApp.dialog().getWindow().getDecorView(), string(R.string.quitConfirm)) != null);
        clickInDialog(string(R.string.btCancel));
        // Cancel keeps the activity alive, so a second back press is needed to reach the quit
        // path.
        assertFalse(timer.isFinishing());
        back(timer);
        clickInDialog(string(R.string.btOk));
        assertTrue(timer.isFinishing());
        // Starting from 0, a confirmed quit leaves 1 stored, so this path raises the count by one.
        assertEquals(1, prefs("MyTimer").getInt("usCN", 0));
    }

    @Test
    public void thirdStartShowsTheRatingAndFourStarsOpenTheStore() throws Exception {
        // Seeded with 2, OK on the quit dialog leads to the rating dialog instead of finishing.
        MyTimer timer = startedTimes(2);
        back(timer);
        clickInDialog(string(R.string.btOk));
        assertFalse(timer.isFinishing());
        rate(4);
        clickInDialog(">");
        // Reads the intent the activity started when ">" was pressed with four stars.
        Intent store = Shadows.shadowOf((Activity) timer).getNextStartedActivity();
        assertEquals("market://details?id=com.jalrino.itimer", store.getDataString());
        assertTrue(timer.isFinishing());
    }

    @Test
    public void fewerStarsAskForASuggestionSentBase64Encoded() throws Exception {
        // Seeded with 4, the quit confirmation still leads to the rating dialog.
        MyTimer timer = startedTimes(4);
        AppServer server = TestApp.server;
        back(timer);
        clickInDialog(string(R.string.btOk));
        rate(2);
        clickInDialog(">");
        assertFalse(timer.isFinishing());
        TestApp.fillDialog("> " + string(R.string.suggest), "Add laps");
        // The post is awaited with waitFor rather than checked at once; it must carry the typed
        // suggestion in its encoded, URL-escaped form as errMsg.
        TestApp.waitFor(() -> server.posts.stream().anyMatch(post -> post.contains("&errMsg=QWRkIGxhcHM%3D&")));
        assertTrue(server.posts.toString(), server.posts.stream().anyMatch(post -> post.contains("id2=14&") && post.contains("&errMsg=QWRkIGxhcHM%3D&")));
        // The activity finishes only once the suggestion has been sent.
        assertTrue(timer.isFinishing());
    }
}
