/*
 * Presents the backup-and-restore screen of the timer and sends the user on to the activity that
 * does the work. onCreate reads the language, scale, screen width and access token from the
 * launching intent. It takes the password flag from shared preferences and wires three rows:
 * restore, save and manual backup. The restore and save rows open small dialogs built in code.
 * Their local choices go straight to a load activity with mode 1, and their cloud choices reach
 * mode 2 only after an account check that may pass through a password dialog or a login prompt.
 * Each navigation starts the next activity and finishes this one, and the back key or back image
 * returns to MyTimer with the current token.
 */
package com.jalrino.itimer;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class BKRS extends LocalizedActivity {

    /**
     * Locale code passed on to every activity started from here; setAppLocale maps "c" to
     * simplified Chinese.
     */
    String language;
    /**
     * Scale factor sent by the caller as intpxOfDIP. Every dialog margin and padding except one is
     * a multiple of it, so a missing extra leaves it at 0 and collapses those spacings.
     */
    int density;
    /**
     * Cloud access token. Null or empty means a password must be typed before a cloud save or
     * restore, and the token is handed back to MyTimer on leaving.
     */
    String accessToken;
    /**
     * Whether a cloud account password exists; onCreate overwrites the intent value with the
     * stored preference.
     */
    boolean hasPassword;
    int screenWidth;
    /**
     * The dialog currently shown from the main rows. Each show method replaces it, and click
     * handlers read the field at click time, so they dismiss whichever dialog is current.
     */
    AlertDialog dialog;
    /**
     * Text of the last local backup read from preferences, where "N/A" means none is recorded.
     */
    String lastBackupInfo;
    /**
     * Checkbox state captured on a save click and sent to the save activity as cbOver.
     */
    boolean overwrite = false;
    /**
     * Set when the save dialog handles a click and cleared when the restore choice is made, so the
     * password dialog knows whether to start the save activity or the restore one.
     */
    boolean overwriteSet = false;
    /**
     * Base text size for the login prompt; its body text uses four less.
     */
    int textSize = 22;

    /**
     * Builds the restore choice dialog. The local button leads to the backup info confirmation,
     * and the cloud button leads to the account checks in onRestoreChoice.
     */
    private void showRestoreDialog() {

        LinearLayout.LayoutParams lpA = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Example: with density 3, the first button gets 45 px side margins and a 54 px top
        // margin.
        lpA.setMargins(density * 15, density * 18, density * 15, 0);

        LinearLayout.LayoutParams lpB = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpB.setMargins(density * 15, density * 15, density * 15, density * 18);

        Button localButton = new Button(this);
        localButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
        localButton.setTextSize(20);
        localButton.setText(getString(R.string.LcRs));
        localButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // dialog still holds this restore dialog here, because the field is only
                // reassigned by the next show call.
                dialog.dismiss();
                showBackupInfoDialog();
            }
        });

        Button cloudButton = new Button(this);
        cloudButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
        cloudButton.setTextSize(20);
        cloudButton.setText(getString(R.string.ClRs));
        cloudButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                onRestoreChoice(false);
            }
        });

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.addView(localButton, lpA);
        linearLayout.addView(cloudButton, lpB);

        dialog = new AlertDialog.Builder(this).create();
        dialog.setView(linearLayout, 0, 0, 0, 0);
        dialog.show();
    }

    /**
     * Opens the save activity with the shared account extras; loadMode 1 is the local save and 2
     * the cloud save. overwrite travels as cbOver, so it must be set before this call, and
     * finish() removes this screen from the back stack.
     */
    private void startSaveActivity(int loadMode) {
        Intent intent = new Intent(getApplicationContext(), BKRSLoad2L.class);
        intent.putExtra("strLang", language);
        intent.putExtra("denr3233", hasPassword);
        intent.putExtra("UNPD1235", accessToken);
        intent.putExtra("denrbkm3233", loadMode);
        intent.putExtra("intpxOfDIP", density);
        intent.putExtra("cbOver", overwrite);
        startActivity(intent);
        finish();
    }

    /**
     * Switches the default locale and the application resources to the given code, so later
     * getString calls use that language.
     */
    private void setAppLocale(String localeCode){
        Locale targetLocale = new Locale(localeCode);
        // "c" is a special code mapped to simplified Chinese; any other code becomes the language
        // part of a new Locale.
        if (localeCode.equals("c")) targetLocale = Locale.SIMPLIFIED_CHINESE;

        if (targetLocale!= null) {

            Locale.setDefault(targetLocale);
            Configuration config = new Configuration();
            config.locale = targetLocale;

            // this will update the resources with the new locale
            Resources res = getApplicationContext().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            // Updates the application context's resources rather than only this activity's, so
            // activities started afterwards see the same language.
            res.updateConfiguration(config, dm);
        }
    }

    /**
     * Runs the cloud restore checks. Without a password the login prompt is shown, with a stored
     * token the restore starts in mode 2 at once, and otherwise the password dialog asks for a
     * password.
     */
    private void onRestoreChoice(boolean loadOnly) {
        // Clearing the flag makes showPasswordDialog start the restore activity rather than the
        // save one.
        overwriteSet = false;
        if (!hasPassword) { // no password yet, tell them to register
            dialog.dismiss();
            showLoginPrompt();
        } else { // has password

            // An empty token counts as missing, so the user is asked again.
            if ((accessToken != null) && !accessToken.equals("")) {
                dialog.dismiss();
                startRestoreActivity(2);
            } else showPasswordDialog();
        }
    }

    /**
     * Builds the save choice dialog with a local button, a cloud button and an overwrite checkbox
     * that starts checked.
     */
    private void showSaveDialog() {

        LinearLayout.LayoutParams lpA = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpA.setMargins(density * 8, density * 15, density * 8, 0);

        LinearLayout.LayoutParams lpB = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpB.setMargins(density * 8, 0, density * 8, 0);

        final CheckBox cbOver = new CheckBox(this);
        cbOver.setTextSize(15);
        cbOver.setTextColor(Color.GRAY);
        cbOver.setText(getString(R.string.overwrite));
        cbOver.setChecked(true);

        // Save Items
        Button localButton = new Button(this);
        localButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
        localButton.setTextSize(20);
        localButton.setText(getString(R.string.LcBk));
        localButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // The checkbox is read at click time, so the state chosen in the dialog is what
                // startSaveActivity sends.
                overwrite = cbOver.isChecked();
                // Marks the save path so that a later password dialog starts the save activity.
                overwriteSet = true;
                startSaveActivity(1);
            }
        });

        Button cloudButton = new Button(this);
        cloudButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
        cloudButton.setTextSize(20);
        cloudButton.setText(getString(R.string.ClBk));
        cloudButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                overwrite = cbOver.isChecked();
                overwriteSet = true;

                // The save dialog stays open under the prompt here; the prompt's OK button
                // dismisses it through the dialog field.
                if (!hasPassword) { // no password yet, tell them to register
                    showLoginPrompt();
                } else { // has password
                    // Same token test as the restore path: a non-empty token goes straight to the
                    // cloud save. Otherwise the password dialog collects one while the save dialog
                    // stays behind it.
                    if ((accessToken != null) && !accessToken.equals("")) {
                        dialog.dismiss();
                        startSaveActivity(2);
                    } else showPasswordDialog();
                }
            }
        });

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.WHITE);
        // The top padding is 20 units, and the cloud button's lpA adds a 15-unit gap above it. The
        // local button and the checkbox use lpB, which has no vertical margins.
        linearLayout.setPadding(0, density * 20, 0, 0);
        linearLayout.addView(localButton, lpB);
        linearLayout.addView(cloudButton, lpA);
        linearLayout.addView(cbOver, lpB);

        dialog = new AlertDialog.Builder(this).create();
        dialog.setView(linearLayout, 0, 0, 0, 0);
        dialog.show();
    }

    /**
     * Opens the restore activity with the account extras; mode 1 restores the local backup and 2
     * the cloud one. Unlike the save path, it sends no overwrite flag.
     */
    private void startRestoreActivity(int loadMode) {
        Intent intent = new Intent(getApplicationContext(), BKRSLoad3L.class);
        intent.putExtra("strLang", language);
        intent.putExtra("denr3233", hasPassword);
        intent.putExtra("UNPD1235", accessToken);
        intent.putExtra("denrbkm3233", loadMode);
        intent.putExtra("intpxOfDIP", density);
        startActivity(intent);
        finish();
    }

    private void showBackupInfoDialog() {

        // Reads the stored description of the last local backup from the same preference file that
        // holds the password flag.
        SharedPreferences prefs = getSharedPreferences("MyTimerAcc", MODE_PRIVATE);
        lastBackupInfo = prefs.getString("lbk3233","N/A");

        LinearLayout.LayoutParams lpC = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpC.setMargins(density * 15, 0, density * 15, density * 10);

        LinearLayout.LayoutParams lpB = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpB.setMargins(density * 15, 0, density * 15, 0);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.WHITE);
        // This padding is in raw pixels and is not scaled by density like the other spacings.
        linearLayout.setPadding(0, 20, 0, 20);

        TextView descText = new TextView(this);
        descText.setTextSize(20);

        TextView valText = new TextView(this);
        valText.setTextSize(15);
        valText.setText(lastBackupInfo);
        valText.setPadding(5 * density, 15* density, 5 * density, 25* density);
        valText.setTextColor(Color.parseColor("#006400")); //GREEN

        // The "N/A" default marks that no backup was recorded, so only the reject message is shown
        // and OK just closes the dialog. Otherwise the backup text is shown in green and OK starts
        // the local restore.
        if (lastBackupInfo.equals("N/A")) {
            descText.setText(getString(R.string.rejectRs) + "\n");
            linearLayout.addView(descText, lpB);
        } else {
            descText.setText(getString(R.string.confirmRs));
            linearLayout.addView(descText, lpB);
            linearLayout.addView(valText, lpB);
        }

        Button okButton = new Button(this);
        okButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
        okButton.setTextSize(20);
        okButton.setText(getString(R.string.btOk));
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same sentinel test as when the dialog was built, so the OK action matches the
                // message shown.
                if (lastBackupInfo.equals("N/A")) {
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    startRestoreActivity(1);
                }
            }
        });

        linearLayout.addView(okButton, lpC);
        dialog = new AlertDialog.Builder(this).create();
        dialog.setView(linearLayout, 0, 0, 0, 0);
        dialog.show();
    }

    /**
     * Asks for the cloud password in a second dialog held in a local variable. The dialog field
     * therefore still points at the choice dialog, and both can be dismissed together.
     */
    private void showPasswordDialog() {

        final AlertDialog editAccDialog = new AlertDialog.Builder(this).create();

        LinearLayout.LayoutParams lpB = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpB.setMargins(density * 15, 0, density * 15, density * 5);

        // Message
        TextView msgTV = new TextView(this);
        msgTV.setText(getString(R.string.enterPWD));
        msgTV.setTextSize(20);
        msgTV.setPadding(density * 15, density * 20, density * 15, 0);

        // Password
        final EditText passwordET = new EditText(this);
        passwordET.setTextSize(20);
        passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        Button okButton = new Button(this);
        okButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
        okButton.setTextSize(20);
        okButton.setText(getString(R.string.btOk));
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The typed text becomes the token as is, even when empty, and is passed to the
                // activity started next.
                accessToken = passwordET.getText().toString();
                // Picks the save flow if the save dialog led here, otherwise the restore flow.
                if (overwriteSet) startSaveActivity(2);
                else startRestoreActivity(2);
                // Closes both the password dialog and the choice dialog under it.
                editAccDialog.dismiss();
                dialog.dismiss();
            }
        });

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setPadding(0, 0, 0, density * 20);
        linearLayout.addView(msgTV);
        linearLayout.addView(passwordET, lpB);
        linearLayout.addView(okButton, lpB);
        editAccDialog.setView(linearLayout, 0, 0, 0, 0);
        editAccDialog.show();
    }
    
    /**
     * Shows a prompt to sign in to the cloud account. Its OK button closes this prompt and the
     * choice dialog under it, then opens the account screen.
     */
    private void showLoginPrompt() {
        final AlertDialog loginDialog = new AlertDialog.Builder(this).create();

        LinearLayout.LayoutParams lpA = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpA.setMargins(density * 15, density * 15, density * 15, density * 5);

        LinearLayout.LayoutParams lpB = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpB.setMargins(density * 15, 0, density * 15, 0);

        TextView titleText = new TextView(this);
        titleText.setTextColor(Color.BLACK);
        titleText.setTextSize(textSize);
        // The title uses the cloud backup string on both the save path and the restore path.
        titleText.setText(getString(R.string.ClBk));

        TextView promptText = new TextView(this);
        promptText.setTextColor(Color.BLACK);
        promptText.setTextSize(textSize-4);
        promptText.setText(getString(R.string.askLogin));

        Button okButton = new Button(this);
        okButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
        okButton.setTextSize(20);
        okButton.setText(getString(R.string.btOk));
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginDialog.dismiss();
                dialog.dismiss();
                startLoginActivity();
            }
        });

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setPadding(0, density * 20, 0, density * 20);
        linearLayout.addView(titleText, lpB);
        linearLayout.addView(promptText, lpA);
        linearLayout.addView(okButton, lpA);

        loginDialog.setView(linearLayout, 0, 0, 0, 0);
        loginDialog.show();
    }

    /**
     * Opens the account screen with intCallFrom 1 and the screen width, then finishes this screen.
     */
    private void startLoginActivity() {
        Intent intent = new Intent(getApplicationContext(),CLDAcc.class);
        intent.putExtra("strLang", language);
        intent.putExtra("intCallFrom", 1);
        intent.putExtra("intpxOfDIP", density);
        intent.putExtra("SW1", screenWidth);
        startActivity(intent);
        finish();
    }

    /**
     * Goes back to the main timer, tags the source as "BKRS" and hands back the token, which the
     * password dialog may have set.
     */
    private void returnToTimer() {
        Intent intent = new Intent(getApplicationContext(),MyTimer.class);
        intent.putExtra("SD","BKRS");
        intent.putExtra("UNPD1235", accessToken);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bkrestore);

        Intent intent = getIntent();
        Bundle extras = null;
        // Extras stay null when there is no intent or it carries none, which leaves every field at
        // its default.
        if(intent != null)  extras = intent.getExtras();

        if(extras != null) {
            accessToken = extras.getString("UNPD1235");
            hasPassword = extras.getBoolean("denr3233");
            density = extras.getInt("intpxOfDIP");
            screenWidth = extras.getInt("SW1");
            language = extras.getString("strLang");
            // The locale is applied only when the caller sent a language.
            if (language != null) setAppLocale(language);
        }
        SharedPreferences prefs = getSharedPreferences("MyTimerAcc", MODE_PRIVATE);
        // The stored flag replaces the value from the intent and defaults to false when none is
        // saved.
        hasPassword = prefs.getBoolean("UNPD1237", false);

        LinearLayout backgroundLayout = findViewById(R.id.lobkrestore);
        backgroundLayout.setBackgroundColor(Color.WHITE);

        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnToTimer();
            }
        });

        // One listener serves all three rows and dispatches on the id of the clicked view.
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
            switch (v.getId()) {

                case R.id.rvRsBK:
                showRestoreDialog();
                break;

                case R.id.rvSvBK:
                showSaveDialog();
                break;

                // The manual backup row skips the dialogs and opens its own screen with the
                // account extras and the screen width.
                case R.id.rvManBK:
                    Intent intent = new Intent(getApplicationContext(),BKRSLoad1.class);
                    intent.putExtra("strLang", language);
                    intent.putExtra("denr3233",hasPassword);
                    intent.putExtra("UNPD1235", accessToken);
                    intent.putExtra("intpxOfDIP", density);
                    intent.putExtra("SW1", screenWidth);
                    startActivity(intent);
                    finish();
                break;
            }
            }
        };

        findViewById(R.id.rvManBK).setOnClickListener(clickListener);
        findViewById(R.id.rvRsBK).setOnClickListener(clickListener);
        findViewById(R.id.rvSvBK).setOnClickListener(clickListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled, so held-key repeats do not start MyTimer again.
        // Returning true consumes the event, while other keys and repeats go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            returnToTimer();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
