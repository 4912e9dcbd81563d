/*
 * Backs up the timer app's data, either to a server as a chain of uploads or into local backup
 * tables of the app's SQLite database. onCreate snapshots timer settings from shared preferences,
 * builds the progress UI, then calls writeBackup for local mode or buildPayload for the upload
 * path. Each upload runs on a worker thread and only sets resultCode on the main thread. A
 * repeating spin animation polls resultCode and chooses the next step: row batches, then notes,
 * then a server summary check. The shared payload builder keeps its header while each step
 * replaces the body after it.
 */
package com.jalrino.itimer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

@SuppressLint("SimpleDateFormat")
public class BKRSLoad2L extends LocalizedActivity {

  
    /**
     * accPrefs supplies the user id, separators and server base address, and later receives the
     * server counts and formatted times; timerPrefs is the source of every timer value sent or
     * copied.
     */
    SharedPreferences accPrefs = null;
    SharedPreferences timerPrefs = null;
    
    private ImageView progressIcon, okIcon, errorIcon;
    private TextView statusText;
    private TextView logView;
    LinearLayout mainLayout;
    /**
     * phase is both the step tracker read by the poller (4 while sending row batches, 5 once rows
     * are exhausted) and, through buildPayload, the leading digit of the request. batchSize is the
     * row count above which a batch is deflated; maxRowsPerBatch caps rows read per request;
     * retryCount counts retries of the current step.
     */
    int phase = 0, batchSize = 1000, maxRowsPerBatch = 5000, retryCount = 0;
    /**
     * Payload length in characters above which the request is deflated and sent to the compressed
     * endpoint.
     */
    int payloadLimit = 1000;
    /**
     * Snapshot of timer state loaded once in onCreate and serialized identically by buildPayload
     * and writeBackup.
     */
    int density, countingUpFlag, remainSeconds, startSeconds, runningFlag;
    long lastTimerValue;
    String userToken, langCode;
    String stopWatchMark;
    String userId, sectionSeparator, serverUrl;
    boolean hasPassword;
    boolean overwrite = false;
    /**
     * Reused request buffer; later steps truncate it back to payloadHeaderLen so every request
     * carries the same auth header.
     */
    StringBuilder payload;
    Cursor cursor;
    int payloadHeaderLen;
    int stepCount = 1;
    /**
     * Besides showing progress, each repeat of this animation is the clock that polls resultCode.
     */
    private RotateAnimation spinAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
   
    TimerDbHelper dbHelper;

    /**
     * Created with the activity on the main thread, so runnables posted from the upload thread run
     * on the UI thread.
     */
    final Handler handler = new Handler();

    /**
     * resultCode: 0 means pending; -1, -2, -4, -6 and -8 end in an error screen (-1 may retry); 1
     * means finished; 9 means send the next step; 10 means a summary arrived. backupMode 1 selects
     * the local backup.
     */
    int resultCode, cdCount, pmCount, backupMode;
    int bkCount = 0, bkNotesCount = 0;
    /**
     * Filled only from a seven-field summary line sent with result 10, then compared and stored by
     * checkSummary.
     */
    int serverStatus = 0, serverCdCount = 0, serverPmCount = 0, serverPmProgressCount = 0, serverNoteCount = 0;
    long budgetDate, expiryDate;

    String errorDetail = "", logText, fieldSeparator;
    Button retryButton;


    /**
     * Joins userId, the separator and userToken, encodes the UTF-8 bytes as single-line Base64,
     * and returns an empty string if the encoding fails, which buildPayload treats as a failure.
     */
    private String encodeText(String separator) {
        String plainText = userId + separator + userToken;
        byte[] bytes = null;
        String encoded = "";
        try {
            bytes = plainText.getBytes("UTF-8");
            bytes =  Base64.encode(bytes, Base64.NO_WRAP);
            encoded = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        return encoded;
    }


    /**
     * Builds the first request as three parts: the header, a timer-state section, then the
     * countdown rows and periodic rows joined by sectionSeparator. It then sends the request,
     * deflating it when it exceeds payloadLimit. If encodeText returns empty it sets -1 and sends
     * nothing.
     */
    private void buildPayload() {
        userId = accPrefs.getString("UNPD1240", "");
        fieldSeparator = accPrefs.getString("fc46Vv", "fc46Vv");
        sectionSeparator = accPrefs.getString("fc4___AA_VGF", "fc4___AA_VGF");
        serverUrl = accPrefs.getString("FEHOIEhhfdfe", "https://backup.example");
        // The leading digit tells the server whether this upload overwrites (0) or merges (1);
        // later steps overwrite this first character with 4, 5 or 6.
        if (overwrite) {
            phase = 0; // overwrite
        } else
            phase = 1;
       
        String auth = encodeText(fieldSeparator);
        if ("".equals(auth)) {
            resultCode = -1;
            return;
        }
        // The header ends after the section separator; payloadHeaderLen records that point so
        // later steps can cut back to it.
        payload.append(phase).append(auth).append(sectionSeparator);
        // Any failure from here on leaves phase above 1, so the poller may retry rather than stop
        // at once.
        phase = 1;
        payloadHeaderLen = payload.length();
        // Timer state uses '*' between fields, in the same order as the summary row written by
        // writeBackup.
        payload.append(lastTimerValue).append("*").append(countingUpFlag).append("*").append(stopWatchMark).append("*")
                .append(remainSeconds).append("*").append(startSeconds).append("*").append(runningFlag)
                .append(sectionSeparator);

        for (int i = 0; i < cdCount; i++) {
            int color = timerPrefs.getInt("cdcolor" + i, 0);
            int strColor = timerPrefs.getInt("cdcolorT" + i, 0);
            String title = timerPrefs.getString("cd_strTitle" + i, "---");
            String tDate = timerPrefs.getString("cd_strTDate" + i, "---");
            String token = timerPrefs.getString("cd_token" + i, "0");
            int enabled = timerPrefs.getBoolean("boolCDEnable" + i, false) ? 1 : 0;
            // '*' separates fields and '^' separates rows, so both are replaced in titles to keep
            // each row's field count intact.
            title = title.replace('*', '_').replace('^', ' ');

            payload.append((long) i).append("*").append(color).append("*").append(strColor).append("*")
                    .append(title).append("*").append(tDate).append("*").append(token).append("*")
                    .append(enabled).append("^");

        }
        // Drops the trailing '^' after the last row; with zero rows nothing was appended, so
        // nothing is removed.
        if (cdCount > 0)
            payload.setLength(payload.length() - 1);
        payload.append(sectionSeparator);
        for (int i = 0; i < pmCount; i++) {
            long pmToken = timerPrefs.getLong("FEDDK21" + i, 0);
            int color = timerPrefs.getInt("pmcolor" + i, 0);
            int strColor = timerPrefs.getInt("pmcolorT" + i, 0);
            String title = timerPrefs.getString("pm_tvItem" + i, "---");
            int days = timerPrefs.getInt("pmDay" + i, 0);
            int hours = timerPrefs.getInt("pmHour" + i, 0);
            int minutes = timerPrefs.getInt("pmMinus" + i, 0);
            int seconds = timerPrefs.getInt("pmSecond" + i, 0);
            int enabled = timerPrefs.getBoolean("boolPMEnable" + i, false) ? 1 : 0;
            title = title.replace('*', '_').replace('^', ' ');
            payload.append(pmToken).append("*").append(color).append("*").append(strColor).append("*")
                    .append(title).append("*").append(days).append("*").append(hours).append("*").append(minutes)
                    .append("*").append(seconds).append("*").append(enabled).append("^");
        }

        if (pmCount > 0)
            payload.setLength(payload.length() - 1);
        // Set before sending so a reply of 9 makes the poller start the row batches.
        phase = 4;
        if (payload.length() > payloadLimit) {
            sendPayload(true);
        } else
            sendPayload(false);
    }

    /**
     * Sends payload on a new thread and reports the reply through resultCode on the main thread;
     * with no network it sets -1 at once without starting a thread.
     */
    private void sendPayload(final boolean compressed) {
        if (!DeviceUtils.isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
            resultCode = -1;
            return;
        }
        // Network work must stay off the main thread; the connection is kept in the thread object
        // so the finally block can close it.
        Thread thread = new Thread() {
            HttpURLConnection conn;

            @Override
            public void run() {
                try {
                    String path;
                    // Compressed and plain payloads go to separate endpoints under the same server
                    // base address.
                    if (compressed)
                        path = "/mobileApps/iTimerApp/bkC.php";
                    else
                        path = "/mobileApps/iTimerApp/bkN.php";
                    URL url = new URL(serverUrl + path);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(180000);
                    conn.setReadTimeout(180000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-encoding", "deflate");
                    conn.setRequestProperty("Content-type", "application/octet-stream");
                    conn.setRequestProperty("connection", "close");
                    OutputStreamWriter writer;
                    if (compressed) {
                        // getBytes uses the platform default charset here, whereas the plain
                        // branch writes through an OutputStreamWriter.
                        DeflaterOutputStream deflater = new DeflaterOutputStream(conn.getOutputStream());
                        deflater.write(payload.toString().getBytes());
                        deflater.flush();
                        deflater.close();
                    } else {
                        writer = new OutputStreamWriter(conn.getOutputStream());
                        writer.write(payload.toString());
                        writer.flush();
                        writer.close();
                    }
                    // The reply is read as two lines: a numeric result code, and an optional
                    // dash-separated summary.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    final String resultLine = reader.readLine();
                    final String summaryLine = reader.readLine();
                    reader.close();

                    // Posting keeps all writes to resultCode and the summary fields on the thread
                    // that polls them.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (resultLine == null || resultLine.equals(""))
                                    resultCode = -1;
                                else {
                                    resultCode = Integer.parseInt(resultLine);
                                    // The summary is used only with result 10 and exactly seven
                                    // fields; for example "1-3-2-40-5-1500-1600" gives status 1, 3
                                    // countdowns, 2 periodic timers, 40 progress rows, 5 notes and
                                    // times 1500 and 1600 in seconds.
                                    if (resultCode == 10 && summaryLine != null) {
                                        String[] attrs = summaryLine.split("-");
                                        if (attrs.length == 7) {
                                            serverStatus = Integer.parseInt(attrs[0]);
                                            serverCdCount = Integer.parseInt(attrs[1]);
                                            serverPmCount = Integer.parseInt(attrs[2]);
                                            serverPmProgressCount = Integer.parseInt(attrs[3]);
                                            serverNoteCount = Integer.parseInt(attrs[4]);
                                            budgetDate = Long.parseLong(attrs[5]);
                                            expiryDate = Long.parseLong(attrs[6]);
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                // A non-numeric code or summary field is treated like a transport
                                // failure.
                                resultCode = -1;
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any connection, write or read error becomes -1, which the poller may retry.
                    try {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    resultCode = -1;
                                } catch (Exception e2) {

                                }
                            }
                        });
                    } catch (Exception e2) {

                    }
                } finally {
                    // Runs on success and failure alike, so the socket is released before the
                    // thread ends.
                    if (conn != null) {
                        conn.disconnect();
                        conn = null;
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Sends the next slice of up to maxRowsPerBatch rows from the progress table, each row as
     * "id*key*duration^". The first call opens the cursor and later calls continue from it. When
     * the cursor runs out, phase becomes 5, and a call that reads no rows sets 9 without a request
     * so the poller moves on to the notes.
     */
    private void appendBatch() {
        // The first batch is labelled with the plain string; later batches add the step number,
        // e.g. the label followed by 2.
        logText += (stepCount == 1 ?
                getString(R.string.btAnalysis) :
                (getString(R.string.btAnalysis) + stepCount)) + " ...... ";
        logView.setText(logText);
        // Discards the previous batch body but keeps the auth header.
        payload.setLength(payloadHeaderLen);
        // Only the first batch marks the request type as 4, resets the row count and opens the
        // query; the cursor then lives across calls.
        if (stepCount == 1) {
            payload.setCharAt(0, '4');
            bkCount = 0;

            try {
                if (dbHelper == null)
                    dbHelper = new TimerDbHelper(this, "SP3085T.db3", 1);
                cursor = dbHelper.getReadableDatabase()
                        .rawQuery("SELECT _id, lnDBKey, duration FROM FEDDK2123 order by _id", null);
            } catch (Exception e) {
            }
        }
        // A failed open leaves cursor null, which ends the backup with -1.
        if (cursor == null) {
            resultCode = -1;
            return;
        }
        stepCount += 1;
        int i = 0;
        try {
            // With 12,000 rows, the first two calls send 5,000 rows each and leave phase at 4; the
            // third sends 2,000, hits the end and sets phase 5.
            for (; i < maxRowsPerBatch; i++) {
                if (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    long dbKey = cursor.getLong(1);
                    int duration = cursor.getInt(2);
                    payload.append(id).append("*").append(dbKey).append("*").append(duration).append("^");
                    bkCount += 1;
                } else {
                    // Switching to 5 here makes the next reply of 9 lead to appendNotes instead of
                    // another batch.
                    phase = 5;
                    break;
                }
            }
        } catch (Exception e) {
            resultCode = -2;
            return;
        }
        // Compression depends on the row count, not the length: 1,200 rows exceed batchSize 1000
        // and are deflated, while 800 rows are sent plain.
        if (i > 0) {
            payload.setLength(payload.length() - 1);
            if (i > batchSize)
                sendPayload(true);
            else
                sendPayload(false);
        } else
            resultCode = 9;
    }

    /**
     * Sets the default locale and updates the application resources; the code "c" maps to
     * simplified Chinese, and any other code is used as a language tag.
     */
    private void applyLocale(String langCode) {
        Locale locale = new Locale(langCode);
        if (langCode.equals("c"))
            locale = Locale.SIMPLIFIED_CHINESE;
        if (locale != null) {
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            Resources res = getApplicationContext().getResources();
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    /**
     * Sends every note in one request of type 5: it closes the batch cursor and reads the whole
     * notes table. Each note's id and text are framed by fixed marker strings, and the trailing
     * end marker is removed. It then releases the cursor and database helper. With no notes the
     * type becomes 6.
     */
    private void appendNotes() {
        bkNotesCount = 0;
        logText += getString(R.string.notesr) + " ...... ";
        logView.setText(logText);
        payload.setLength(payloadHeaderLen);
        payload.setCharAt(0, '5');
        // The row cursor from appendBatch is still open at this point and must be closed before
        // the field is reused.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        try {
            if (dbHelper == null)
                dbHelper = new TimerDbHelper(this, "SP3085T.db3", 1);
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT _id, notes  FROM FEDDK2123NN", null);
        } catch (Exception e) {

        }
        if (cursor == null) {
            resultCode = -1;
            return;
        }
        long id;
        String note;
        try {
            // A read error stops the loop but keeps the notes already appended, which are still
            // sent.
            while (cursor.moveToNext()) {
                id = cursor.getLong(0);
                note = cursor.getString(1);
                payload.append(id).append("_-QVWX").append(note).append("-_UKEW");
                bkNotesCount += 1;
            }
        } catch (Exception e) {

        }
        cursor.close();
        // Setting dbHelper to null after closing it means any later step would open a fresh
        // helper.
        dbHelper.close();
        dbHelper = null;
        if (bkNotesCount > 0) {
            // Only the last end marker is removed, so the server sees the markers only between
            // notes.
            payload.setLength(payload.length() - "-_UKEW".length());
            if (payload.length() > payloadLimit) {
                sendPayload(true);
                return;
            }
        } else {
            // With no notes the type becomes 6, and a tail as long as the default section
            // separator is cut from the header before sending.
            payload.setCharAt(0, '6');
            payload.setLength(payload.length() - "fc4___AA_VGF".length());
        }
        // Reached for an empty notes table and for notes short enough to send without compression.
        sendPayload(false);
    }

    /**
     * Runs one second after a result of 10. In overwrite mode it checks the server counts against
     * the local ones (status, countdowns, periodic timers, uploaded rows and notes), and any
     * mismatch gives -1. Otherwise it stores the counts and two formatted times in accPrefs and
     * sets 1.
     */
    private void checkSummary() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    // In merge mode the server counts are accepted without comparison, since they
                    // can include data already on the server.
                    if (overwrite && (serverStatus != 1 || serverCdCount != cdCount || serverPmCount != pmCount ||
                            serverPmProgressCount != bkCount || serverNoteCount != bkNotesCount))
                        resultCode = -1;
                    else {
                        SharedPreferences.Editor editor = accPrefs.edit();
                        editor.putInt("intCCDCount", serverCdCount);
                        editor.putInt("intCPMCount", serverPmCount);
                        editor.putInt("intCPMProgressCount", serverPmProgressCount);
                        editor.putInt("intCPMNoteCount", serverNoteCount);
                        Calendar c = Calendar.getInstance();
                        // The server sends seconds, so they are multiplied by 1000 for Calendar;
                        // 1500 becomes 1,500,000 ms.
                        c.setTimeInMillis(budgetDate * 1000);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd  yyyy, HH:mm");
                        editor.putString("cbudat3233", dateFormat.format(c.getTime()));
                        c.setTimeInMillis(expiryDate * 1000);
                        editor.putString("cexdt3233", dateFormat.format(c.getTime()));
                        editor.commit();
                        resultCode = 1;

                    }
                } catch (Exception e) {}
            }

        }, 1000);
    }

    /**
     * Copies all timer data into the backup tables of the local database inside one transaction,
     * clearing them first in overwrite mode. On success it records the backup time and sets 1; any
     * exception rolls everything back and sets -2 with the error text kept in errorDetail.
     */
    private void writeBackup() {
        String sql;
        SharedPreferences.Editor editor = accPrefs.edit();
        Calendar c;

        TimerDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            helper = new TimerDbHelper(this, "SP3085T.db3", 1);
            db = helper.getReadableDatabase();
            db.beginTransaction();
            // Overwrite empties all five backup tables, so the copy below replaces rather than
            // adds.
            if (overwrite) {
                db.execSQL("DELETE FROM FEDDK2123BK;");
                db.execSQL("DELETE FROM FEDDK2123PBK;");
                db.execSQL("DELETE FROM FEDDK2123NNBK;");
                db.execSQL("DELETE FROM CDDK2123BK;");
                db.execSQL("DELETE FROM CMMK2123BK;");
            }

            // One summary row holding the timer state and both list sizes; INSERT OR IGNORE skips
            // rows whose keys already exist, so a merge keeps existing rows.
            sql = "INSERT OR IGNORE INTO CMMK2123BK values(? , ? , ?, ?, ?, ?, ?, ?)";
            db.execSQL(sql, new Object[] {
                    lastTimerValue, pmCount, cdCount, countingUpFlag, stopWatchMark,
                    remainSeconds, startSeconds, runningFlag });
            // Titles are stored as bound parameters, so unlike buildPayload they need no delimiter
            // replacement.
            for (int i = 0; i < cdCount; i++) {
                int color = timerPrefs.getInt("cdcolor" + i, 0);
                int strColor = timerPrefs.getInt("cdcolorT" + i, 0);
                String title = timerPrefs.getString("cd_strTitle" + i, "---");
                String tDate = timerPrefs.getString("cd_strTDate" + i, "---");
                String token = timerPrefs.getString("cd_token" + i, "0");
                int enabled = timerPrefs.getBoolean("boolCDEnable" + i, false) ? 1 : 0;
                sql = "INSERT OR IGNORE INTO CDDK2123BK values(? , ? , ?, ?, ?, ?, ?)";
                db.execSQL(sql, new Object[] {
                        (long) i, color, strColor, title, tDate, token, enabled });
            }
            for (int i = 0; i < pmCount; i++) {
                long pmToken = timerPrefs.getLong("FEDDK21" + i, 0);
                int color = timerPrefs.getInt("pmcolor" + i, 0);
                int strColor = timerPrefs.getInt("pmcolorT" + i, 0);
                String title = timerPrefs.getString("pm_tvItem" + i, "---");
                int days = timerPrefs.getInt("pmDay" + i, 0);
                int hours = timerPrefs.getInt("pmHour" + i, 0);
                int minutes = timerPrefs.getInt("pmMinus" + i, 0);
                int seconds = timerPrefs.getInt("pmSecond" + i, 0);
                int enabled = timerPrefs.getBoolean("boolPMEnable" + i, false) ? 1 : 0;
                sql = "INSERT OR IGNORE INTO FEDDK2123BK values(? , ? , ?, ?, ?, ?, ?, ?, ?)";
                db.execSQL(sql, new Object[] {
                        pmToken, color, strColor, title, days, hours, minutes, seconds, enabled });
            }
            // Progress rows and notes are copied table to table with SELECT *, so each backup
            // table must keep its source table's column layout.
            db.execSQL("INSERT OR IGNORE INTO FEDDK2123PBK SELECT *  FROM FEDDK2123 ;");
            db.execSQL("INSERT OR IGNORE INTO FEDDK2123NNBK SELECT *  FROM FEDDK2123NN ;");

            // The work is committed only if this line is reached; endTransaction in finally
            // commits or rolls back.
            db.setTransactionSuccessful();
            resultCode = 1;
            c = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd  yyyy, HH:mm");
            editor.putString("lbk3233", dateFormat.format(c.getTime()));
            editor.commit();

        } catch (Exception e) {
            errorDetail = "--E9B--\n" + e.toString();
            resultCode = -2;
        } finally {
            // endTransaction runs only if the database opened; the helper is closed in every case.
            if (db != null) {
                db.endTransaction();
            }
            if (helper != null)
                helper.close();
        }
    }

    /**
     * Stacks the progress, success and error icons, the status text and the log in one
     * FrameLayout, with the retry button pinned to the bottom right. It also configures the spin
     * animation whose repeat callback drives the whole backup.
     */
    @SuppressLint("RtlHardcoded")
    private void buildUi() {
        LinearLayout.LayoutParams mainLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        FrameLayout loMain = new FrameLayout(this);
        loMain.setLayoutParams(mainLp);
        progressIcon = new ImageView(this);
        progressIcon.setImageResource(R.drawable.progress);
        progressIcon.setScaleType(ScaleType.CENTER);
        okIcon = new ImageView(this);
        okIcon.setImageResource(R.drawable.confirm_ok);
        okIcon.setScaleType(ScaleType.CENTER);
        okIcon.setVisibility(View.GONE);
        errorIcon = new ImageView(this);
        errorIcon.setImageResource(R.drawable.orange_err);
        errorIcon.setScaleType(ScaleType.CENTER);
        errorIcon.setVisibility(View.GONE);
        statusText = new TextView(this);
        statusText.setTextSize(25);
        statusText.setVisibility(View.GONE);
        logView = new TextView(this);
        logView.setTextSize(18);
        logView.setTextColor(Color.DKGRAY);
        logView.setText(logText);
        retryButton = new Button(this);
        retryButton.setText(getString(R.string.retry));
        retryButton.setTextSize(25);
        retryButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
        retryButton.setTextColor(Color.WHITE);
        retryButton.setVisibility(View.GONE);
        // A manual retry resends the current payload unchanged, since payload still holds the step
        // that failed.
        retryButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                progressIcon.setVisibility(View.VISIBLE);
                errorIcon.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                logView.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
                resultCode = 0;
                progressIcon.startAnimation(spinAnim);
                if (payload.length() > payloadLimit)
                    sendPayload(true);
                else
                    sendPayload(false);
                // After the button's retry, retryCount reaches 2, so the next -1 is final.
                retryCount++;
            }
        });
        FrameLayout.LayoutParams retryParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        retryParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        loMain.addView(progressIcon);
        loMain.addView(okIcon);
        loMain.addView(errorIcon);
        loMain.addView(statusText);
        loMain.addView(logView);
        loMain.addView(retryButton, retryParams);
        mainLayout.addView(loMain);
        // 750 ms per turn with 240 repeats gives about three minutes of polling, matching the
        // 180-second timeouts; once the animation stops, resultCode is no longer checked.
        spinAnim.setDuration(750);
        spinAnim.setRepeatCount(240);
        spinAnim.setInterpolator(new AccelerateInterpolator(0.5f));
        spinAnim.setFillEnabled(true);
        spinAnim.setFillAfter(true);
        progressIcon.startAnimation(spinAnim);
        spinAnim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {}

            // Polls the result of the current step on every spin of the progress icon
            @Override
            public void onAnimationRepeat(Animation animation) {
                // Cases that continue the chain reset resultCode to 0 first, so later repeats do
                // not handle the same result twice.
                if (resultCode != 0) {
                    switch (resultCode) {
                        case -1:
                            progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
                            errorIcon.setVisibility(View.VISIBLE);
                            // The local backup has no network step to retry, so -1 there is always
                            // final.
                            if (backupMode == 1) {
                                statusText.setVisibility(View.VISIBLE);
                                statusText.setText(getString(R.string.bkfail) + " S:1");
                                logView.setVisibility(View.GONE);
                            } else {
                                // phase at 1 or below means the header never got built, so a retry
                                // would not help; two retries also end the attempt.
                                if (phase <= 1 || retryCount >= 2) {
                                    statusText.setVisibility(View.VISIBLE);
                                    statusText.setText(getString(R.string.bkfail) + " S:1");
                                    logView.setVisibility(View.GONE);
                                } else {
                                    // The first failure of a step is retried automatically by
                                    // resending the same payload.
                                    if (retryCount == 0) {
                                        progressIcon.setVisibility(View.VISIBLE);
                                        errorIcon.setVisibility(View.GONE);
                                        statusText.setVisibility(View.GONE);
                                        logView.setVisibility(View.VISIBLE);
                                        retryButton.setVisibility(View.GONE);
                                        resultCode = 0;
                                        progressIcon.startAnimation(spinAnim);
                                        logText += getString(R.string.retry) + " ... ";
                                        if (payload.length() > payloadLimit)
                                            sendPayload(true);
                                        else
                                            sendPayload(false);
                                        retryCount++;
                                    } else {
                                        // The second failure shows the retry button and leaves the
                                        // log visible.
                                        retryButton.setVisibility(View.VISIBLE);
                                        logText += getString(R.string.bkfail) + "\n";
                                        logView.setText(logText);
                                    }
                                }
                            }
                            break;
                        // -2 comes from a database error in writeBackup or appendBatch and is
                        // never retried.
                        case -2:
                            progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
                            errorIcon.setVisibility(View.VISIBLE);
                            statusText.setVisibility(View.VISIBLE);
                            statusText.setText(getString(R.string.bkfail) + " S:2");
                            logView.setVisibility(View.GONE);
                            break;
                        // Final success, set by writeBackup or checkSummary.
                        case 1:
                            progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
                            statusText.setVisibility(View.VISIBLE);
                            statusText.setText(getString(R.string.bkSucc));
                            okIcon.setVisibility(View.VISIBLE);
                            logView.setVisibility(View.GONE);
                            break;
                        // checkSummary sets the final result after its delay; until then the
                        // poller sees 0 and waits.
                        case 10:
                            resultCode = 0;
                            if (phase == 5) {
                                logText +=
                                        (overwrite ?
                                                ("OK\n" + getString(R.string.dtValidate)) :
                                                ("OK\n" + getString(R.string.mergeData))) +
                                                "..........\n";
                                logView.setText(logText);
                            }
                            checkSummary();
                            break;
                        // Each completed step gets a fresh retry allowance; phase 4 sends another
                        // batch and phase 5 sends the notes.
                        case 9:
                            resultCode = 0;
                            retryCount = 0;
                            switch (phase) {
                                case 4:
                                    logText += "OK\n";
                                    logView.setText(logText);
                                    appendBatch();
                                    break;
                                case 5:
                                    logText += "OK\n";
                                    logView.setText(logText);
                                    appendNotes();
                                    break;

                            }

                            break;

                        // The token is cleared so goBack does not pass the rejected token to the
                        // next screen.
                        case -4: // FAILED TO LOGIN
                            progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
                            errorIcon.setVisibility(View.VISIBLE);
                            statusText.setVisibility(View.VISIBLE);
                            statusText.setText(getString(R.string.lgfail));
                            logView.setVisibility(View.GONE);
                            userToken = null;
                            break;
                        case -6:
                            progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
                            errorIcon.setVisibility(View.VISIBLE);
                            statusText.setVisibility(View.VISIBLE);
                            statusText.setText(getString(R.string.accDisableTemp));
                            logView.setVisibility(View.GONE);
                            userToken = null;
                            break;

                        // Unlike the other error cases, the log stays visible.
                        case -8:
                            progressIcon.clearAnimation();
                            progressIcon.setVisibility(View.GONE);
                            errorIcon.setVisibility(View.VISIBLE);
                            statusText.setVisibility(View.VISIBLE);
                            statusText.setText(getString(R.string.error));
                            break;

                    }

                }
            }

            @Override
            public void onAnimationStart(Animation animation) {}

        });
    }

    /**
     * Closes any open cursor and database helper, then returns to BKRS, passing back the language,
     * token, password flag and density received at start.
     */
    private void goBack() {
        if (cursor != null)
            cursor.close();
        if (dbHelper != null)
            dbHelper.close();
        Intent backToBKRS = new Intent(getApplicationContext(), BKRS.class);
        backToBKRS.putExtra("strLang", langCode);
        backToBKRS.putExtra("UNPD1235", userToken);
        backToBKRS.putExtra("denr3233", hasPassword);
        backToBKRS.putExtra("intpxOfDIP", density);
        startActivity(backToBKRS);
        finish();
    }

    /**
     * Reads the launch extras (token, density, mode, password flag, overwrite flag, language) and
     * applies the language before building the UI.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bkrestore_act1);
        Intent intent = getIntent();
        Bundle extras = null;
        if (intent != null)
            extras = intent.getExtras();

        if (extras != null) {
            userToken = extras.getString("UNPD1235");
            density = extras.getInt("intpxOfDIP");
            backupMode = extras.getInt("denrbkm3233");
            hasPassword = extras.getBoolean("denr3233");
            overwrite = extras.getBoolean("cbOver");

            langCode = extras.getString("strLang");
            if (langCode != null)
                applyLocale(langCode);
        }
        accPrefs = getSharedPreferences("MyTimerAcc", MODE_PRIVATE);
        timerPrefs = getSharedPreferences("MyTimer", MODE_PRIVATE);
        mainLayout = findViewById(R.id.loMain);
        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // Timer values are read once here, so a step retried later sends the same snapshot.
        payload = new StringBuilder();
        logText = getString(R.string.procData) + " ...... ";
        lastTimerValue = timerPrefs.getLong("lastTimer", 0);
        pmCount = timerPrefs.getInt("pm_size", 0);
        cdCount = timerPrefs.getInt("cd_size", 0);
        countingUpFlag = timerPrefs.getBoolean("boolcountingUp", false) ? 1 : 0;
        stopWatchMark = timerPrefs.getString("tvStopWatchMark", "");
        remainSeconds = timerPrefs.getInt("sw_remain_sec", 0);
        startSeconds = timerPrefs.getInt("sw_R_S", 0);
        runningFlag = timerPrefs.getBoolean("boolswEnable", false) ? 1 : 0;
        buildUi();
        // Mode 1 runs the local copy right away on the main thread, and the poller then shows its
        // result.
        if (backupMode == 1) {
            writeBackup();
            return;
        }
        buildPayload();
    }

    /**
     * A first press of Back (repeat count 0) goes through goBack so resources are closed; held
     * repeats and other keys use the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
          goBack(); 
          return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
