/*
 * Stand-in for the Android support library's MenuItemCompat (not served by any registry here),
 * under the shrunk names that the code calls: b expands a menu item's action view (the refresh
 * item's progress) and a collapses it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    /** Shows the item's action view. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Hides the item's action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
