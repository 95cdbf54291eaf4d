package com.mivorio.dev455392.app974442;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the subclass's layout and its toolbar, shows Up when a
 * parent screen can be reached and leads Up back to it. The analytics hooks report nothing.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Checks whether a screen has a parent to go Up to.
     */
    public static class ParentChecker {

        /**
         * True when one of the activity's parent classes exists and is not the activity itself.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            return findParentClass(activity) != null;
        }
    }

    static Class<?> findParentClass(MivorioActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                if (parent != activity.getClass()) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // A parent that is not part of the app is skipped.
            }
        }
        return null;
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours the window itself; the base leaves it alone either way. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** Class names of the screens that Up may lead to, the first one found being the parent. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the subclass's onCreate, once its views exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette is taken from the toolbar: -1 keeps the theme's colours.
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    /**
     * Sets the title that the toolbar shows.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends the subclass's menu, which the inflater has filled; the base adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up starts the parent screen, on top of its task, and closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with the toolbar's colour and accent once known; -1 means none.
     */
    protected void onToolbarSwatchReady(int color, int accentColor) {
    }

    /**
     * Called once the screen may load its ads.
     */
    public void onDelayedAdLoad() {
    }
}
