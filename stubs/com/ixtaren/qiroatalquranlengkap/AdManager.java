/*
 * Stand-in for the app's ad service: a plain stand-in that shows no ad.
 */
package com.ixtaren.qiroatalquranlengkap;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

	private AdManager() {
	}

	/** Would load an ad into the layout; shows none. */
	public static void loadAd(Activity activity, LinearLayout adLayout) {
	}

	/** Would refresh the ads; there are none. */
	public static void resume() {
	}
}
