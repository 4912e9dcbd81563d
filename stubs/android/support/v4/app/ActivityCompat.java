/*
 * Stand-in for the Android support library's ActivityCompat: shouldShowRequestPermissionRationale
 * asks the framework whether to show a permission rationale.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    /**
     * There is no API check here, unlike the support library, which returns false below API 23.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
