package com.ixtaren.qiroatalquranlengkap;

import android.content.Context;

/** The app's name, as the screens show it when they share what is playing. */
public final class ResourceUtils {

	private ResourceUtils() {
	}

	/** The string resource of the app's name. */
	public static int getAppNameId(Context context) {
		// 0 when the manifest gives the label as literal text rather than a resource.
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name from its string resource, or the app's label if there is none. */
	public static String getAppName(Context context, int nameId) {
		// 0 means no resource, and loadLabel then returns the manifest's literal label.
		return nameId > 0 ? context.getString(nameId)
				: String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
