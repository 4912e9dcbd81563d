/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt): the two banner sizes the app uses.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(50);
    /**
     * Fixed 50 here; the real height varies with screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
