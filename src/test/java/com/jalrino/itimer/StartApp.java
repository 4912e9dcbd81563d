/*
 * Runs as a test but produces output instead of assertions. It follows the launch to whichever
 * activity ends up shown, prints that activity's visible texts depth first, and renders its decor
 * view to a PNG file.
 */
package com.jalrino.itimer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: Robolectric stands in for Android and starts MyTimer from its
 * launcher intent (following a first launch's hand-over), pointed at the stand-in server, prints
 * the texts on screen and saves a screenshot as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestApp.pointAtServer();
        Intent launch = TestApp.launchIntent();
        // Only create runs first, so a first launch that finishes and starts another activity can
        // be detected before any resume.
        Activity shown = Robolectric.buildActivity(MyTimer.class, launch).create().get();
        Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
        // If MyTimer finished and started something, that activity is built from the started
        // intent; otherwise a fresh MyTimer is fully set up, since the one just created was never
        // resumed.
        if (shown.isFinishing() && next != null) {
            // The class named in the intent's component is loaded by reflection; asSubclass throws
            // ClassCastException if it is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type, next).setup().get();
        } else {
            shown = Robolectric.buildActivity(MyTimer.class, launch).setup().get();
        }
        // Draining the main looper lets posted layout and dialog work run before the texts are
        // read.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = shown.getWindow().getDecorView();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        printTexts(root);
        // The bitmap takes the decor view's current size; a width or height of zero makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, since FileOutputStream does not create
        // directories.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are not printed; children are printed after their parent, in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
