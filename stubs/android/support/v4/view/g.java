/*
 * Stand-in for the Android support library's MenuItemCompat under its shrunk class name g.
 */
package android.support.v4.view;

public final class g extends MenuItemCompat {
}
