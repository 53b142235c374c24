package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

/**
 * Stand-in for the support library's menu item helper under the short name the screens call
 * (android.support.v4.view.g): b shows a menu item as busy with an indeterminate progress
 * spinner as its action view, a shows it idle again.
 */
public class g {

    /** Shows the item as busy. */
    public static void b(MenuItem item) {
        if (item != null) {
            item.setActionView(new ProgressBar(ActivityThread.currentApplication()));
        }
    }

    /** Shows the item idle again. */
    public static void a(MenuItem item) {
        if (item != null) {
            item.setActionView(null);
        }
    }
}
