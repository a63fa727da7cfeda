package com.mivorio.dev842139.app983285;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's name and the theme a page runs with.
 */
final class ResourceUtil {
	private ResourceUtil() {
	}

	/** The resource of the app's label. */
	static int getDefaultTitleRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The string of res, or the app's label when res is 0 or -1. */
	static String getAppName(Context context, int res) {
		if (res == 0 || res == -1) {
			return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		}
		return context.getString(res);
	}

	/** The theme of an activity as the manifest sets it, else the application's theme. */
	static int getActivityStyle(Context context) {
		int theme = 0;
		if (context instanceof Activity) {
			try {
				theme = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
			}
			catch (PackageManager.NameNotFoundException e) {
				// not declared: the application's theme applies
			}
		}
		return theme != 0 ? theme : context.getApplicationInfo().theme;
	}
}
