/*
 * Stand-in for the Android support library's ContextCompat, under the shortened name the app
 * calls: a(Context, String) is the framework's permission check for this process.
 */
package android.support.v4.a;

import android.content.Context;
import android.os.Process;

public class a {
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
