package com.jalrino.itimer;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Empty shadows in place of Robolectric's fake TabActivity, TabHost and TabSpec, so the
 * framework's own tab code runs.
 */
public class TabShadows {
    /**
     * Extending the superclass shadows keeps what these classes inherit shadowed; only their own
     * fakes are dropped.
     */
    @Implements(TabActivity.class)
    public static class TabActivityShadow extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }
}
