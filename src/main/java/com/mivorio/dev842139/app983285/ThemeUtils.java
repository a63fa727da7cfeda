package com.mivorio.dev842139.app983285;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources of theme attributes.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource an attribute of the context's theme points at, or 0. */
	static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context getThemedContext(Context context, int theme) {
		return new ContextThemeWrapper(context, theme);
	}

	/** The theme's primary text colour. */
	static int getActiveColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, else the active colour at half its opacity. */
	static int getInactiveColor(Context context, int activeColor) {
		return getAttrColor(context, android.R.attr.textColorSecondary, (activeColor & 0x00ffffff) | 0x80000000);
	}

	/** The colour of an attribute of the context's theme, or 0. */
	static int getAttrColor(Context context, int attr) {
		return getAttrColor(context, attr, 0);
	}

	private static int getAttrColor(Context context, int attr, int fallback) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
