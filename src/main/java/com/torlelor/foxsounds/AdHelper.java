package com.torlelor.foxsounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app is built without one, so it loads no ad and leaves the
 * ad area empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
        }
    }

    public static void refresh() {
    }
}
