package com.cydevia.lagukangenband;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: content and toolbar set-up, the common options menu items, up
 * navigation to a parent screen and screen-view analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Class names of the screens this one can go up to, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen goes up by closing itself. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** True when the base colours the status bar with the theme's dark primary colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the toolbar is set up, with the toolbar's swatch colour and text colour, each -1
     * when there is none.
     */
    protected void onToolbarSwatchReady(int vibrantColor, int textColorPrimary) {
    }

    /** Called once the screen is shown, where ads are loaded without delaying the start. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
                onToolbarSwatchReady(-1, -1);
            }
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHolder.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Adds the items every screen shares, after the screen's own ones.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
        if (showCommonItems) {
            menu.add(Menu.NONE, R.id.settings, Menu.CATEGORY_SECONDARY, R.string.settings);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            String parent = ParentResolver.findParent(this);
            if (isDetailActivity()) {
                finish();
            } else if (parent != null) {
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether a screen has a parent it can go up to.
     */
    public static class ParentResolver {
        /**
         * True when the screen names a parent class that is an activity of this app. The
         * navigation style the app was made with does not change the answer.
         */
        public boolean isReachable(Context context, String navigationStyle) {
            return context instanceof AndromoActivity && findParent((AndromoActivity) context) != null;
        }

        static String findParent(AndromoActivity activity) {
            PackageManager packageManager = activity.getPackageManager();
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app; try the next one.
                }
            }
            return null;
        }
    }
}
