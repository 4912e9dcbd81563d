/*
 * Exercises MyTimer's tab navigation and its GPS clock tab under Robolectric. The first test taps
 * and flings through the tabs and hides and shows the tab bar with vertical flings. The other
 * tests drive tab 3, where the activity asks for fine location permission and listens to the GPS
 * provider through the shadowed LocationManager. It also shows a dialog for each failing case.
 * Since the shadows only record permission requests, the tests grant or deny on the application
 * shadow and call onRequestPermissionsResult themselves, then idle the main looper so dialogs and
 * location callbacks run.
 */
package com.jalrino.itimer;

import static com.jalrino.itimer.TestApp.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class TabsGpsTest {
    /**
     * A move event at (x, y) with both times set to now, used as the start or end point passed
     * straight to onFling.
     */
    static MotionEvent at(float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0);
    }

    /**
     * Text of an AlertDialog's standard message view, compared against string resources.
     */
    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void tapAndFlingSwitchTabsAndVerticalFlingHidesTheTabBar() throws Exception {
        MyTimer timer = TestApp.startMyTimer().get();
        TabHost tabs = timer.getTabHost();
        // A tap on tab 2's indicator selects it and starts an animation on the new view.
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        assertEquals(2, tabs.getCurrentTab());
        assertNotNull(tabs.getCurrentView().getAnimation());
        // A right-to-left fling (x from 400 to 100, velocity -1000) moves one tab forward: 2 to 3.
        timer.onFling(at(400, 100), at(100, 100), -1000, 0);
        assertEquals(3, tabs.getCurrentTab());
        // Four left-to-right flings from tab 3: three take it to 0 and the fourth leaves it there,
        // so the tabs do not wrap around.
        timer.onFling(at(100, 100), at(400, 100), 1000, 0);
        timer.onFling(at(100, 100), at(400, 100), 1000, 0);
        timer.onFling(at(100, 100), at(400, 100), 1000, 0);
        timer.onFling(at(100, 100), at(400, 100), 1000, 0);
        assertEquals(0, tabs.getCurrentTab());

        // An upward fling hides the tab bar; one second of looper time lets that finish before the
        // check, while the downward fling below shows it again at once.
        timer.onFling(at(100, 400), at(100, 100), 0, -1000);
        TestApp.pass(1000);
        assertEquals(View.GONE, tabs.getTabWidget().getVisibility());
        timer.onFling(at(100, 100), at(100, 400), 0, 1000);
        assertEquals(View.VISIBLE, tabs.getTabWidget().getVisibility());
    }

    @Test
    public void gpsClockAsksPermissionReadsFixesAndStopsOnLeaving() throws Exception {
        MyTimer timer = TestApp.startMyTimer().get();
        LocationManager locations = timer.getSystemService(LocationManager.class);
        ShadowLocationManager shadow = Shadows.shadowOf(locations);
        // With GPS on, entering tab 3 first shows the useGPSHint dialog.
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        timer.getTabHost().setCurrentTab(3);
        TestApp.idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.useGPSHint), message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                Shadows.shadowOf((android.app.Activity) timer).getLastRequestedPermission().requestedPermissions[0]);
        // The shadow only records the request, so the test grants the permission and delivers the
        // result, with code 123, itself.
        Shadows.shadowOf(timer.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        timer.onRequestPermissionsResult(123, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(timer.gpsActive);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // A fix stamped 2.5 s ago: gpsDelta shows its age in seconds, so at least 2.5, with up to
        // 10 allowed for a slow run.
        fix.setTime(System.currentTimeMillis() - 2500);
        shadow.simulateLocation(fix);
        TestApp.idle();
        double delta = Double.parseDouble(timer.gpsDelta.getText().toString());
        assertTrue(delta + " s", delta >= 2.5 && delta < 10);
        assertFalse(timer.gpsTime.getText().toString().startsWith("--"));

        // Leaving the tab stops GPS and unregisters every location listener.
        timer.getTabHost().setCurrentTab(0);
        assertFalse(timer.gpsActive);
        assertTrue(shadow.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void noGpsGpsOffAndARefusalEachShowTheirDialog() throws Exception {
        MyTimer timer = TestApp.startMyTimer().get();
        ShadowLocationManager shadow = Shadows.shadowOf(timer.getSystemService(LocationManager.class));
        // Permission is granted up front so the first two dialogs depend only on the provider's
        // state; a disabled provider gives gpsSwitch.
        Shadows.shadowOf(timer.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        timer.getTabHost().setCurrentTab(3);
        TestApp.idle();
        assertEquals(string(R.string.gpsSwitch), message((AlertDialog) ShadowDialog.getLatestDialog()));

        // With the provider removed, the tab is left and entered again to repeat the check, which
        // now gives gpsErr.
        shadow.removeProvider(LocationManager.GPS_PROVIDER);
        timer.getTabHost().setCurrentTab(0);
        timer.getTabHost().setCurrentTab(3);
        TestApp.idle();
        assertEquals(string(R.string.gpsErr), message((AlertDialog) ShadowDialog.getLatestDialog()));

        // A denial delivered by the test leads to the noAsk dialog once the looper idles.
        Shadows.shadowOf(timer.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        timer.onRequestPermissionsResult(123, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        TestApp.idle();
        assertEquals(string(R.string.noAsk), message((AlertDialog) ShadowDialog.getLatestDialog()));
    }
}
