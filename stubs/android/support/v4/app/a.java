/*
 * Stand-in for the Android support library's ActivityCompat, under the shortened name the app
 * calls: a(Activity, String) asks the framework whether to show a permission rationale.
 */
package android.support.v4.app;

import android.app.Activity;

public class a {
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
