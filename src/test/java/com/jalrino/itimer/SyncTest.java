/*
 * Checks how MyTimer's server sync reacts to the one-line replies AppServer gives to statistics
 * posts. Each test sets adReply, launches or resyncs the activity, then waits on the main looper
 * until the reply has been applied, usually until tab2Layout gains a child. It then asserts on the
 * posted bodies, the ad views, the base URL and the parsed counters. Posts are cleared right
 * before the exchange a test means to inspect.
 */
package com.jalrino.itimer;

import static com.jalrino.itimer.TestApp.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    AppServer server;

    /**
     * Runs after every test: pointAtServer hands back the same AppServer each time, so without
     * this a test's adReply would also answer the next test's posts.
     */
    @After
    public void standardReply() {
        if (server != null) server.adReply = AppServer.NO_AD;
    }

    /**
     * Builds a twelve-field #v# reply laid out like NO_AD; as the tests read it, field 2 becomes
     * countryCode, the second-to-last downloadedUsers and the last userCount. reply("7", "0", "",
     * "", "0") gives 7#v#de#v##v#0#v##v##v##v##v##v#0#v#120#v#7.
     */
    static String reply(String code, String version, String title, String newServer, String flag) {
        return code + "#v#de#v#" + title + "#v#" + version + "#v##v##v##v##v#" + newServer + "#v#" + flag + "#v#120#v#7";
    }

    /**
     * True when any recorded post body contains the text; callers end an id2 value with & so that
     * id2=13& does not also match id2=130.
     */
    boolean posted(String part) {
        return server.posts.stream().anyMatch(post -> post.contains(part));
    }

    @Test
    public void startPostsTheShortStatisticsAndShowsTheAdViews() throws Exception {
        server = TestApp.pointAtServer();
        // Code 7 is the reply after which both ad tabs hold an AdView.
        server.adReply = reply("7", "0", "", "", "0");
        // Cleared so only the posts of this launch are checked.
        server.posts.clear();
        MyTimer timer = TestApp.startMyTimer().get();
        // A child in tab2Layout means the background reply has reached the main looper and been
        // applied.
        TestApp.waitFor(() -> timer.tab2Layout.getChildCount() > 0);
        // id2=12 is the start-up post; AppServer answers adReply only to id2 11 or 12, and 1 to
        // anything else.
        assertTrue(server.posts.toString(), posted("id1=iTimer&id2=12&id3=" + timer.sdkVersion + "#20&id4="));
        assertTrue(timer.tab2Layout.getChildAt(0) instanceof AdView);
        assertTrue(timer.tab3Layout.getChildAt(0) instanceof AdView);
        assertEquals(7, timer.userCount);
        assertEquals("120", timer.downloadedUsers);
    }

    @Test
    public void fullStatisticsAndANewServerAddressThatSavePrefsKeeps() throws Exception {
        server = TestApp.pointAtServer();
        ActivityController<MyTimer> controller = TestApp.startMyTimer();
        MyTimer timer = controller.get();
        // Waits out the sync started by the launch, so the reply and posts below belong to the
        // explicit startServerSync.
        TestApp.waitFor(() -> timer.tab2Layout.getChildCount() > 0);
        String moved = server.url() + "/moved";
        // The new address travels Base64-encoded; NO_WRAP keeps line breaks out of the single-line
        // reply.
        server.adReply = reply("9", "0", "", Base64.encodeToString(moved.getBytes(), Base64.NO_WRAP), "1");
        server.posts.clear();
        // With statistics enabled the sync posts the full statistics, id2=11, whose body ends in
        // =Statistic.
        timer.statisticEnabled = true;
        timer.startServerSync();
        TestApp.waitFor(() -> timer.baseUrl.equals(moved));
        assertEquals(moved, timer.baseUrl);
        assertTrue(server.posts.toString(), posted("id1=iTimer&id2=11&id3="));
        assertTrue(server.posts.get(0).endsWith("=Statistic"));
        assertEquals("de", timer.countryCode);
        // Pausing saves preferences; the moved address must replace the one pointAtServer stored
        // under the same key.
        controller.pause();
        assertEquals(moved, prefs("MyTimer").getString("FEHOIEhhfdfe", ""));
    }

    @Test
    public void aFailedPostRetriesOnceWithTheDefaultServerThenShowsTheAdViews() throws Exception {
        server = TestApp.pointAtServer();
        prefs("MyTimer").edit().putBoolean("blnFirstL", false).putBoolean("blnLaunchR", false)
                .putString("FEHOIEhhfdfe", "http://127.0.0.1:1").commit();
        MyTimer timer = TestApp.resume(org.robolectric.Robolectric.buildActivity(MyTimer.class, TestApp.launchIntent()).setup()).get();
        TestApp.waitFor(() -> timer.tab2Layout.getChildCount() > 0);
        // After its one retry the sync has cleared retryAllowed and fallen back to the default
        // address.
        assertFalse(timer.retryAllowed);
        assertEquals("http://apps.example", timer.baseUrl);
        assertTrue(timer.tab2Layout.getChildAt(0) instanceof AdView);
    }

    @Test
    public void aReplyWithAFieldThatDoesNotParseStillShowsTheAdViews() throws Exception {
        server = TestApp.pointAtServer();
        // Version x is not a number; the ad views must still be built.
        server.adReply = reply("1", "x", "Try this", "", "0");
        MyTimer timer = TestApp.startMyTimer().get();
        TestApp.waitFor(() -> timer.tab2Layout.getChildCount() > 0);
        assertTrue(timer.tab2Layout.getChildAt(0) instanceof AdView);
    }

    @Test
    public void customBannerWhileTheServersAdIsNewAndWebAdInTheTabInView() throws Exception {
        server = TestApp.pointAtServer();
        // Code 1 with a version and a title gives a custom banner in tab3 whose second child shows
        // the title.
        server.adReply = reply("1", "3", "Try this", "", "0");
        MyTimer timer = TestApp.startMyTimer().get();
        TestApp.waitFor(() -> timer.tab2Layout.getChildCount() > 0);
        LinearLayout banner = (LinearLayout) timer.tab3Layout.getChildAt(0);
        assertEquals("Try this", ((TextView) banner.getChildAt(1)).getText().toString());
        server.posts.clear();
        // Tapping the banner posts id2=15 with id3=true.
        banner.performClick();
        TestApp.waitFor(() -> posted("id2=15&"));
        assertTrue(posted("id1=iTimer&id2=15&id3=true"));

        // Code 4 while tab 1 shows puts a WebView in tab2 and leaves tab3 empty until tab 2 is
        // selected.
        server.adReply = reply("4", "3", "", "", "0");
        timer.getTabHost().setCurrentTab(1);
        timer.startServerSync();
        TestApp.waitFor(() -> timer.tab2Layout.getChildCount() > 0 && timer.tab2Layout.getChildAt(0) instanceof WebView);
        assertTrue(timer.tab2Layout.getChildAt(0) instanceof WebView);
        assertEquals(0, timer.tab3Layout.getChildCount());
        timer.getTabHost().setCurrentTab(2);
        assertTrue(timer.tab3Layout.getChildAt(0) instanceof WebView);
    }

    @Test
    public void databaseErrorsAreReported() throws Exception {
        server = TestApp.pointAtServer();
        server.posts.clear();
        // The one stored history entry holds x as data, and the test expects the database update
        // to report a NumberFormatException for it in an id2=13 post.
        prefs("MyTimer").edit().putInt("numberUser", 1).putInt("pm_size", 1)
                .putString("hisData0", "x").putString("hisDataDate0", "1").commit();
        TestApp.startMyTimer();
        TestApp.waitFor(() -> posted("id2=13&"));
        assertTrue(server.posts.toString(), posted("id1=iTimer&id2=13&id3=20&model="));
        // The error text arrives form-encoded: spaces become + and the line break after the
        // heading becomes %0A.
        assertTrue(posted("&errMsg=--E2+DB+update--%0Ajava.lang.NumberFormatException"));
    }
}
