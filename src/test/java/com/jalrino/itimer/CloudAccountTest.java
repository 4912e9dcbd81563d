/*
 * Tests CLDAcc, the account screen, against the AppServer that TestApp provides. The tests cover
 * registration checks, a duplicate uid, a failed and a successful login, email verification,
 * profile and password changes, deletion, the password reset mail and logout. Server answers
 * arrive asynchronously and set the activity's resultCode field. waitToShow polls that field while
 * idling the main looper, then waits for the result text, which the screen shows after a progress
 * animation. Server-side data is read back through TestApp.server.accounts, and local session
 * state through the MyTimerAcc preferences.
 */
package com.jalrino.itimer;

import static com.jalrino.itimer.TestApp.fillDialog;
import static com.jalrino.itimer.TestApp.prefs;
import static com.jalrino.itimer.TestApp.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
    /**
     * The screen under test; each rebuild of CLDAcc reassigns it, and the helpers act on whichever
     * instance it holds.
     */
    CLDAcc account;

    /** CLDAcc as tab 4's account button opens it. */
    CLDAcc open() throws Exception {
        MyTimer timer = TestApp.startMyTimer().get();
        timer.findViewById(2000).performClick();
        return account = Robolectric.buildActivity(CLDAcc.class,
                Shadows.shadowOf((Activity) timer).getNextStartedActivity()).setup().get();
    }

    boolean shows(String text) {
        return TestApp.find(account.getWindow().getDecorView(), text) != null;
    }

    /** Waits for the server's answer, then lets the progress animation show it. */
    void waitToShow(String text) throws Exception {
        // Polls up to 600 times at 25 ms, about 15 s, until resultCode leaves 0, and idles the
        // looper each round so posted main-thread work runs.
        for (int i = 0; i < 600 && (int) TestApp.field(account, "resultCode") == 0; i++) {
            Thread.sleep(25);
            TestApp.idle();
        }
        TestApp.waitFor(() -> shows(text));
        assertTrue(text, shows(text));
    }

    void register(String name, String uid, String password, String email) {
        // 1024 opens registration, whose four fields are filled in the order name, uid, password,
        // email.
        account.findViewById(1024).performClick();
        TestApp.idle();
        fillDialog(string(R.string.btOk), name, uid, password, email);
    }

    void logIn(String uid, String password) {
        // 1023 opens the login dialog, whose confirm button is labelled with the login string
        // rather than OK.
        account.findViewById(1023).performClick();
        TestApp.idle();
        fillDialog(string(R.string.login), uid, password);
    }

    Intent back() {
        // Back goes straight to onKeyDown; the screen answers by starting an activity, whose
        // intent is returned.
        account.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return Shadows.shadowOf(account).getNextStartedActivity();
    }

    static AppServer.Account stored(String uid) {
        // Looks the account up by uid; the result is null once the account is deleted.
        return TestApp.server.accounts.get(uid);
    }

    @Test
    public void registerChecksItsFieldsThenLogInKeepsTheAccount() throws Exception {
        open();
        // The rejections come in order: a blank name gives noBlank, a space in the uid gives
        // uidAllow with the allowed characters, short gives invalidPwd, and an email without @
        // gives emailInvalid. The same dialog is refilled after each rejection.
        register("", "ann", "secret1", "");
        assertEquals(string(R.string.noBlank), ShadowToast.getTextOfLatestToast());
        List<View> fields = new ArrayList<>();
        TestApp.collect(TestApp.dialog().getWindow().getDecorView(), EditText.class, fields);
        // The fourth field, email, has the plain text input class, checked by masking the input
        // type.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) fields.get(3)).getInputType() & InputType.TYPE_MASK_CLASS);
        fillDialog(string(R.string.btOk), "Ann", "ann b", "secret1", "");
        assertEquals(String.format(string(R.string.uidAllow), "\nA-Z\na-z\n0-9\n_-"), ShadowToast.getTextOfLatestToast());
        fillDialog(string(R.string.btOk), "Ann", "ann", "short", "");
        assertEquals(string(R.string.invalidPwd), ShadowToast.getTextOfLatestToast());
        fillDialog(string(R.string.btOk), "Ann", "ann", "secret1", "no-at-sign");
        assertEquals(string(R.string.emailInvalid), ShadowToast.getTextOfLatestToast());
        fillDialog(string(R.string.btOk), "Ann", "ann", "secret1", "ann@mail.example");
        waitToShow(string(R.string.createAccSuccess));
        assertEquals("Ann", stored("ann").name);

        // Registering the same uid again is refused with the dulplicateAccount message naming it.
        account = Robolectric.buildActivity(CLDAcc.class).setup().get();
        register("Other", "ann", "secret2", "");
        waitToShow(String.format(string(R.string.dulplicateAccount), "ann"));

        account = Robolectric.buildActivity(CLDAcc.class).setup().get();
        // A wrong password ends with the networkErr message, and the right one ends with
        // loginSuccess.
        logIn("ann", "wrong1");
        waitToShow(string(R.string.networkErr));
        account = Robolectric.buildActivity(CLDAcc.class).setup().get();
        logIn("ann", "secret1");
        waitToShow(string(R.string.loginSuccess));
        // Back after login passes the password in the UNPD1235 extra to MyTimer, and MyTimerAcc
        // then holds UNPD1237 true, the uid under UNPD1240 and the email under UNPD1236.
        Intent toTimer = back();
        assertEquals(MyTimer.class.getName(), toTimer.getComponent().getClassName());
        assertEquals("secret1", toTimer.getStringExtra("UNPD1235"));
        assertTrue(prefs("MyTimerAcc").getBoolean("UNPD1237", false));
        assertEquals("ann", prefs("MyTimerAcc").getString("UNPD1240", ""));
        assertEquals("ann@mail.example", prefs("MyTimerAcc").getString("UNPD1236", ""));
    }

    @Test
    public void accountPageChangesVerifiesDeletesAndLogsOut() throws Exception {
        // Seeds a server account and matching MyTimerAcc entries, so CLDAcc opens on the account
        // page showing name, uid and email without a login.
        TestApp.serverAccount("ben", "secret1", "Ben", "ben@mail.example");
        prefs("MyTimerAcc").edit().putBoolean("UNPD1237", true).putString("UNPD1240", "ben")
                .putString("UNKD1234", "Ben").putString("UNPD1236", "ben@mail.example").commit();

        open();
        assertTrue(shows(string(R.string.name) + ": Ben\n" + string(R.string.uid) + ": ben\n" + string(R.string.email) + ": ben@mail.example"));
        // For buttons 100 and 101, the first click asks for the password, and a repeated click
        // then sends the request.
        account.findViewById(100).performClick();
        fillDialog(string(R.string.btOk), "secret1");
        account.findViewById(100).performClick();
        waitToShow(string(R.string.reverifyEmail));

        account = Robolectric.buildActivity(CLDAcc.class).setup().get();
        account.findViewById(101).performClick();
        fillDialog(string(R.string.btOk), "Benjamin", "benj@mail.example");
        fillDialog(string(R.string.btOk), "secret1");
        account.findViewById(101).performClick();
        fillDialog(string(R.string.btOk), "Benjamin", "benj@mail.example");
        waitToShow(string(R.string.modSuccess));
        assertEquals("benj@mail.example", stored("ben").email);

        account = Robolectric.buildActivity(CLDAcc.class).setup().get();
        account.findViewById(103).performClick();
        // Mismatched new and confirm fields give pwdMisMatch before any request is sent.
        fillDialog(string(R.string.changePasswd), "secret1", "secret2", "secret3");
        assertEquals(string(R.string.pwdMisMatch), ShadowToast.getTextOfLatestToast());
        fillDialog(string(R.string.changePasswd), "secret1", "secret2", "secret2");
        waitToShow(string(R.string.modSuccess));
        assertEquals("secret2", stored("ben").password);

        account = Robolectric.buildActivity(CLDAcc.class).setup().get();
        // Deletion needs the deleteAccConfirmDeclare box checked each time. The first pass also
        // asks for the password, and the second pass sends the request.
        for (int attempt = 0; attempt < 2; attempt++) {
            account.findViewById(104).performClick();
            TestApp.idle();
            ((CheckBox) TestApp.find(TestApp.dialog().getWindow().getDecorView(), string(R.string.deleteAccConfirmDeclare))).setChecked(true);
            TestApp.clickInDialog(string(R.string.btOk));
            if (attempt == 0) fillDialog(string(R.string.btOk), "secret2");
        }
        waitToShow(string(R.string.clearRecord));
        assertFalse(TestApp.server.accounts.containsKey("ben"));
        // Back after deletion leaves UNPD1237 false.
        back();
        assertFalse(prefs("MyTimerAcc").getBoolean("UNPD1237", true));
    }

    @Test
    public void forgottenPasswordMailAndLogOut() throws Exception {
        TestApp.serverAccount("cy", "secret1", "Cy", "cy@mail.example");
        open();
        // forgotPwd in the login dialog asks for the email, and the server's answer shows
        // resetPwdEmail.
        account.findViewById(1023).performClick();
        TestApp.clickInDialog(string(R.string.forgotPwd));
        fillDialog(string(R.string.btOk), "cy@mail.example");
        waitToShow(string(R.string.resetPwdEmail));

        // Button 102 resets UNPD1237 to false, intCPMProgressCount to 0 and UNPD1240 to empty, and
        // then starts another activity.
        prefs("MyTimerAcc").edit().putBoolean("UNPD1237", true).putString("UNPD1240", "cy")
                .putInt("intCPMProgressCount", 3).commit();
        account = Robolectric.buildActivity(CLDAcc.class).setup().get();
        account.findViewById(102).performClick();
        assertFalse(prefs("MyTimerAcc").getBoolean("UNPD1237", true));
        assertEquals(0, prefs("MyTimerAcc").getInt("intCPMProgressCount", -1));
        assertEquals("", prefs("MyTimerAcc").getString("UNPD1240", "x"));
        assertNotNull(Shadows.shadowOf(account).getNextStartedActivity());
    }
}
