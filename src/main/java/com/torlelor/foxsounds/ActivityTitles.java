package com.torlelor.foxsounds;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/** The titles of the activities named in R.array.activity_000_classes. */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /** The label of the activity at that index, or the app's label for an unknown index. */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classNames.length) {
            try {
                ActivityInfo info = pm.getActivityInfo(new android.content.ComponentName(context,
                        context.getPackageName() + "." + classNames[index]), 0);
                return String.valueOf(info.loadLabel(pm));
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(pm));
    }
}
