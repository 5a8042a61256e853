/*
 * Base for the app's screens. onCreate sets the subclass's layout, installs the toolbar when the
 * layout has one and the subclass enables it, and shows the up arrow only on non-detail screens
 * that have a parent. ParentChecker finds that parent from getParentClassNamesArray, both for the
 * arrow and when home is pressed. After creation, the primary color goes to onToolbarSwatchReady,
 * and onDelayedAdLoad runs later from a posted runnable.
 */
package com.quatalor.musicanova;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the screens: it sets their layout, their toolbar with its title and its colors,
 * and up navigation to a parent screen named in getParentClassNamesArray when the app has one.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Finds the first parent screen class of a screen that exists in the app. */
    public static class ParentChecker
    {
        /** Whether the screen has a parent to go up to; the theme style names the up arrow's look. */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            return parentClass(activity) != null;
        }

        /**
         * Tries the names in array order and returns the first class that Class.forName can load.
         * An empty array, or a list with no loadable name, gives null. For example {"x.Missing",
         * "x.Home"} returns x.Home.
         */
        static Class<?> parentClass(AndromoActivity activity)
        {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // not part of this app
                }
            }
            return null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /** Told the toolbar's color and the color of its title, -1 for the theme's own. */
    protected void onToolbarSwatchReady(int mainColor, int titleColor)
    {
    }

    /** Called once the screen is shown, when ads may load without slowing its start. */
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With no R.id.toolbar view in the layout, or with the toolbar disabled, no support action
        // bar is set up and the up arrow is never shown.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(!isDetailActivity() && isParentReachable());
        }
        // Posting makes onDelayedAdLoad run on the main thread after onCreate returns, not inside
        // it.
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // onPostCreate follows onStart, so the views built in onCreate exist when the swatch is
        // reported.
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleRes)
    {
        setTitle(titleRes);
    }

    /** Ends the screens' own onCreateOptionsMenu; the menu always shows. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Class<?> parent = item.getItemId() == android.R.id.home ? ParentChecker.parentClass(this) : null;
        if (parent != null) {
            // The parent name must be an Activity subclass, or asSubclass throws
            // ClassCastException. CLEAR_TOP drops the screens above a parent already in the task,
            // and finish removes this screen.
            startActivity(new Intent(this, parent.asSubclass(Activity.class)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
