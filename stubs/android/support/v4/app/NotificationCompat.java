/*
 * Stand-in for the Android support library's NotificationCompat: its Builder is the same
 * framework-backed builder as w.d.
 */
package android.support.v4.app;

import android.content.Context;

public class NotificationCompat {
    public static class Builder extends w.d {
        public Builder(Context context) {
            super(context);
        }
    }
}
