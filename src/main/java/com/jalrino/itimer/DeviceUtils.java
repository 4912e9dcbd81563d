/*
 * Static Android helpers that share no state: each picks an app icon by API level, deletes a timer
 * record from two tables, tiles a view's bitmap background, checks connectivity or whether a
 * package is installed, or derives a country code from the SIM, the network or the locale.
 */
package com.jalrino.itimer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;

import java.util.Locale;

public class DeviceUtils {

    public static int getAppIcon() {
        // API 21 and above get clock_trans; older releases get ic_launcher.
        boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return isLollipop ? R.drawable.clock_trans : R.drawable.ic_launcher;
    }

    // Removes the record from both tables; errors are ignored.
    public static void deleteRecord(Context context, long id) {
        TimerDbHelper helper = null;
        try {
            // The same id is matched against lnDBKey in FEDDK2123 and _id in FEDDK2123NN; a long
            // formats as plain digits, e.g. 42.
            String sql1 = String.format("delete from %s where lnDBKey = %s", "FEDDK2123", id);
            String sql2 = String.format("delete from %s where _id = %s", "FEDDK2123NN", id);
            helper = new TimerDbHelper(context, "SP3085T.db3", 1);

            SQLiteDatabase db = helper.getReadableDatabase();

            // The two deletes run separately, so an exception in the second leaves the first
            // applied.
            db.execSQL(sql1);

            db.execSQL(sql2);

        } catch (Exception exception) {
        } finally {
            // helper stays null if an exception was thrown before it was built, so this check
            // avoids a NullPointerException.
            if(helper != null) {
                helper.close();
            }
        }
    }

    public static void tileBackground(View view) {
        Drawable background = view.getBackground();
        if (background != null) {
            if (background instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) background;
                // mutate keeps the tile mode change from spreading to other drawables sharing the
                // same state.
                bitmapDrawable.mutate();
                bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network as well as when it is not connected.
        return cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnected();
    }

    public static boolean isPackageInstalled(Context context, String packagename) {
        try {
            PackageManager pm = context.getPackageManager();
            // A NameNotFoundException means the package is absent; reaching the next line means it
            // exists.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getCountryCode(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String code = tm.getSimCountryIso();
            // Only two-letter codes are accepted and lowercased, e.g. "US" becomes "us".
            if (code != null && code.length() == 2)
                return code.toLowerCase(Locale.US);
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                code = tm.getNetworkCountryIso();
                if (code != null && code.length() == 2)
                    return code.toLowerCase(Locale.US);
            }
            // CDMA phones skip the network lookup and fall back to the locale's country, returned
            // without lowercasing.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
                return ctx.getResources().getConfiguration().locale.getCountry();
        }
        catch (Exception e) {}
        // Empty when no source gave a valid code or any step threw.
        return "";
    }
}
