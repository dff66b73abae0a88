/*
 * Stand-in for the Android support library's FragmentActivity (not served by any registry here):
 * only the custom non-configuration instance that the screens override.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /** Kept across a configuration change; {@link #getLastCustomNonConfigurationInstance} gives it back. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Only this object is kept; the library also keeps its fragments.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object getLastCustomNonConfigurationInstance() {
        return getLastNonConfigurationInstance();
    }
}
