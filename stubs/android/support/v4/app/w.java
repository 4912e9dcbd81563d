/*
 * Stand-in for the Android support library's notification builder, under the shortened name
 * the app calls (w.d). It hands each call on to the framework's Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class w {
    public static class d {
        private final Notification.Builder builder;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        // content text
        public d a(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public d setMessage(CharSequence text) {
            return a(text);
        }

        // content title
        public d b(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        // ticker
        public d c(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        // when
        public d a(long when) {
            builder.setWhen(when);
            return this;
        }

        // content intent
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        // defaults
        public d b(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        // lights
        public d a(int argb, int onMs, int offMs) {
            builder.setLights(argb, onMs, offMs);
            return this;
        }

        public d setLights(int argb, int onMs, int offMs) {
            return a(argb, onMs, offMs);
        }

        // auto-cancel
        public d a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        // small icon
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        // colour
        public d c(int color) {
            builder.setColor(color);
            return this;
        }

        public Notification a() {
            return builder.build();
        }

        public Notification build() {
            return a();
        }
    }
}
