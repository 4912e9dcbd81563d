/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt): the two banner sizes the app uses.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize a = new AdSize(50);
    public static final AdSize g = new AdSize(50);

    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
