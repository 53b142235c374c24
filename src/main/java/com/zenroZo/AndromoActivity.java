/*
 * Base activity for the app's screens. onCreate calls the setContentView() hook and turns on Up in
 * the framework action bar when isParentReachable() allows it. onPostCreate runs after a
 * subclass's onCreate, reads the toolbar colours from the theme and passes them to
 * onToolbarSwatchReady. Pressing Up asks ActivityHelper.findParent for the first class in
 * getParentClassNamesArray that resolves to an activity, starts it and finishes this screen. The
 * other protected methods are defaults for subclasses to override.
 */
package com.zenroZo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the screen's layout through the setContentView() hook,
 * shows the screen's title in the action bar (with Up when the screen's parent can be reached),
 * and hands the theme's toolbar colours to the screen through onToolbarSwatchReady.
 */
public class AndromoActivity extends FragmentActivity {

    /**
     * Finds whether a screen's parent, named by the screen's getParentClassNamesArray, is an
     * activity of this app.
     */
    public static class ActivityHelper {

        public ActivityHelper() {
        }

        /**
         * True when one of the parent class names of the given screen is an activity declared in
         * this app. themeName is the look the screen is drawn in; every look reaches its parent
         * the same way.
         */
        public boolean isParentReachable(Activity activity, String themeName) {
            // Only findParent decides this, so true here means that pressing Up would start an
            // activity.
            return null != findParent(activity);
        }

        /** The intent opening the first parent of the screen declared in this app, or null. */
        Intent findParent(Activity activity) {
            // Only an AndromoActivity supplies getParentClassNamesArray. Any other activity gets
            // null, and so does the empty array the base returns.
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    // setClassName with a Context puts the name in this app's package, and
                    // resolveActivity returns null when no such activity is declared. The names
                    // are tried in order and the first declared one wins.
                    Intent intent = new Intent().setClassName(activity, name);
                    if (null != activity.getPackageManager().resolveActivity(intent, 0)) {
                        return intent;
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is touched. getActionBar is null when the theme
        // has no action bar, which is why it is checked.
        setContentView();
        if (null != getActionBar()) {
            // This uses the overridable isParentReachable(), which is false in the base, so Up
            // appears only on screens that override it.
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs once the screen's own onCreate has built its views, so the screen can colour them.
     * The background is the theme's colorPrimary and the text colour the primary text colour of
     * the theme's toolbar_theme; -1 stands for a colour the theme does not give.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int backgroundColor = -1;
        TypedValue value = new TypedValue();
        // resolveColor is called only when the theme defines colorPrimary; otherwise the
        // background stays -1.
        if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            backgroundColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        }
        int textColor = -1;
        // A result of 0 counts as no toolbar_theme, which leaves the text colour at -1.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (0 != toolbarTheme) {
            textColor = ThemeUtils.getPrimaryTextColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme));
        }

        onToolbarSwatchReady(backgroundColor, textColor);
    }

    /** Up opens the screen's parent screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            Intent parent = new ActivityHelper().findParent(this);
            if (null != parent) {
                // If the parent is already in the task, CLEAR_TOP closes the activities above it
                // instead of stacking a second copy. finish() then removes this screen.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // When no parent resolves, or for any other item, the framework handles the selection.
        return super.onOptionsItemSelected(item);
    }

    /** Whether the screen's parent screen can be reached, so that the action bar shows Up. */
    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the screen's parent activities, first choice first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** The screen's name as analytics would report it. */
    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the word null instead of throwing.
        return String.valueOf(getTitle());
    }

    /** The screen's kind as analytics would report it. */
    protected String getActivityTypeForAnalytics() {
        return "Activity";
    }

    /** Sets the screen's layout; called by onCreate before the screen's own views are looked up. */
    protected void setContentView() {
    }

    /** Shows the given string as the screen's title in the action bar. */
    public void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /** Hands the toolbar colours to the screen; -1 means the theme gives none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called when ads may be loaded late; the base itself shows no ads. */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the options menu the screen has inflated. With setIconsVisible false, items in
     * the overflow show no icons, which is the framework's own behaviour.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean setIconsVisible) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Whether the screen colours its window itself rather than leaving it to the theme. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Whether the screen shows one item of a list. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the screen shows the action bar. */
    protected boolean isToolbarEnabled() {
        return true;
    }
}
