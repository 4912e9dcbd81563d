package com.jalrino.itimer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;

import appserver.AppServer;

/** Test helpers: the stand-in server, the app's preferences, and driving screens. */
public class TestApp {
    /**
     * One server for the whole run, never stopped, so accounts and posts carry over between tests.
     */
    static AppServer server;

    /** Starts the stand-in server once and points both of the app's settings at it. */
    static AppServer pointAtServer() throws Exception {
        if (server == null) server = new AppServer();
        // Written on every call, not only when the server starts, so each test's preferences point
        // at it.
        prefs("MyTimer").edit().putString("FEHOIEhhfdfe", server.url()).commit();
        prefs("MyTimerAcc").edit().putString("FEHOIEhhfdfe", server.url()).commit();
        return server;
    }

    /** An account the stand-in server already keeps. */
    static void serverAccount(String uid, String password, String name, String email) throws Exception {
        AppServer.Account account = new AppServer.Account();
        account.password = password;
        account.name = name;
        account.email = email;
        pointAtServer().accounts.put(uid, account);
    }

    static SharedPreferences prefs(String name) {
        // Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    static Intent launchIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.jalrino.itimer", MyTimer.class.getName());
    }

    /** MyTimer after its first launch, as a user starts it, with the reminder dialog closed. */
    static ActivityController<MyTimer> startMyTimer() throws Exception {
        pointAtServer();
        // blnFirstL false keeps MyTimer from handing the launch over to the tutorial.
        prefs("MyTimer").edit().putBoolean("blnFirstL", false).putBoolean("blnLaunchR", false).commit();
        return resume(Robolectric.buildActivity(MyTimer.class, launchIntent()).setup());
    }

    /**
     * Stops the wall-clock timer that posts MyTimer's ticks, so a test gives the ticks itself
     * (timer.tickRunnable.run()).
     */
    static ActivityController<MyTimer> resume(ActivityController<MyTimer> controller) throws Exception {
        MyTimer timer = controller.get();
        // refreshTimer is private, so it is reached by reflection.
        Field refresh = MyTimer.class.getDeclaredField("refreshTimer");
        refresh.setAccessible(true);
        ((Timer) refresh.get(timer)).cancel();
        // The timer is cancelled first so no new tick is posted after the queued ones are removed.
        timer.handler.removeCallbacks(timer.tickRunnable);
        // Runs whatever the launch left queued.
        idle();
        return controller;
    }

    /** A private field of the app's own, read as a user would read it off the screen. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the owner's own class, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper. */
    static void pass(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits (up to 15 s) for a background thread's reply to reach the main looper, letting as much
     * looper time pass, which stays within the shortest progress animation the screens poll on.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 600 rounds of 25 ms make 15 s. It returns quietly on timeout, so the caller's asserts
        // report the failure.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            // Real time goes to the background thread, then the same time passes on the looper so
            // its reply and any animation run.
            Thread.sleep(25);
            pass(25);
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the first visible view in the latest dialog whose text is the given one. */
    static void clickInDialog(String text) {
        // The search is depth-first: the first match in view order wins, and the text must match
        // in full.
        View view = find(dialog().getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in the dialog");
        view.performClick();
        idle();
    }

    /** Types into the latest dialog's text fields, in their order, then clicks a button. */
    static void fillDialog(String button, String... texts) {
        java.util.List<View> fields = new java.util.ArrayList<>();
        collect(dialog().getWindow().getDecorView(), android.widget.EditText.class, fields);
        // More texts than EditText fields throws IndexOutOfBoundsException.
        for (int i = 0; i < texts.length; i++) ((TextView) fields.get(i)).setText(texts[i]);
        clickInDialog(button);
    }

    static void collect(View view, Class<?> type, java.util.List<View> found) {
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    static void clickItem(int item) {
        AlertDialog dialog = (AlertDialog) dialog();
        // This is for list dialogs, whose items are not buttons.
        Shadows.shadowOf(dialog).clickOnItem(item);
        idle();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
