package com.torlelor.foxsounds;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content, sets up the action bar and its title, and
 * hands the toolbar theme's colours to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity has a parent screen to go up to. */
    public static class ParentChecker {
        /**
         * True when one of the activity's parent class names, other than its own, is a class of
         * the app. The style names the look the caller is drawn in.
         */
        public boolean check(AndromoActivity activity, String style) {
            String own = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray()) {
                if (!own.equals(prefix + name)) {
                    try {
                        Class.forName(prefix + name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
            return false;
        }
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Sets the activity's layout. */
    protected abstract void setContentView();

    /** Called with the toolbar's background colour (-1 for none) and its foreground colour. */
    protected void onToolbarSwatchReady(int swatch, int color) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && !isDetailActivity());
        } else if (actionBar != null) {
            actionBar.hide();
        }
    }

    /** Once the subclass has built its views, hands it the toolbar theme's colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Resources.Theme theme = ThemeUtils.obtainTheme(this, themeId);
                TypedArray a = theme.obtainStyledAttributes(new int[] {R.attr.colorPrimary});
                int swatch = a.getColor(0, -1);
                a.recycle();
                onToolbarSwatchReady(swatch, ThemeUtils.getForegroundColor(theme));
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /** Finishes the options menu that the subclass inflated. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }
}
