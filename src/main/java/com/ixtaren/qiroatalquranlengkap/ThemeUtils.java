package com.ixtaren.qiroatalquranlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the theme's attributes: styles and colours that the screens tint their controls with. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id that a theme attribute names, or 0 if it names none. */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs set, references are followed; resourceId is 0 when the attribute holds
		// a literal value instead of a resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with a style applied over its theme. */
	public static Context getThemedContext(Context context, int styleRes) {
		// A new wrapper each call; the given context keeps its own theme.
		return new ContextThemeWrapper(context, styleRes);
	}

	/** The theme's primary text colour. */
	public static int getPrimaryColor(Context context) {
		// Opaque black when the theme does not set the colour.
		return readColor(context, android.R.attr.textColorPrimary, 0xFF000000);
	}

	/** The theme's secondary text colour, or the given colour if the theme has none. */
	public static int getTintColor(Context context, int defaultColor) {
		return readColor(context, android.R.attr.textColorSecondary, defaultColor);
	}

	/** The colour of a theme attribute (black if it has none). */
	public static int resolveColor(Context context, int attr) {
		return readColor(context, attr, 0xFF000000);
	}

	private static int readColor(Context context, int attr, int defaultColor) {
		TypedArray array = context.obtainStyledAttributes(new int[] {attr});
		try {
			// For a colour state list, this returns the list's default colour.
			return array.getColor(0, defaultColor);
		} finally {
			// Recycling in finally returns the array even when getColor throws.
			array.recycle();
		}
	}
}
