/*
 * Stand-in for the Android support library's MenuItemCompat (not served by any registry here):
 * expands and collapses a menu item's action view (the refresh item's progress).
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    /** Shows the item's action view. */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    /** Hides the item's action view. */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
