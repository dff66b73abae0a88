/*
 * Stand-in for the Android support library's AlertDialog under its shrunk name: c.a is the Builder.
 */
package android.support.v7.app;

import android.content.Context;

public final class c {

    private c() {
    }

    public static class a extends AlertDialog.Builder {
        public a(Context context) {
            super(context);
        }
    }
}
