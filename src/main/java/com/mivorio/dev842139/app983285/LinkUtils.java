package com.mivorio.dev842139.app983285;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens links: app links in this app's pages, others in the apps that handle them.
 */
final class LinkUtils {
	static final String NAVIGATION_PAGE = "com.mivorio.dev842139.app983285.NAVIGATION_PAGE";

	private LinkUtils() {
	}

	/**
	 * Opens mivorio://Page[/path] as the page of that class name, passing the path as the offline
	 * page to show. Returns false when the app has no such page.
	 */
	static boolean openAppLink(Activity activity, Uri uri) {
		if (uri.getHost() == null) {
			return false;
		}
		ComponentName page = new ComponentName(activity, activity.getPackageName() + "." + uri.getHost());
		try {
			activity.getPackageManager().getActivityInfo(page, 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		activity.startActivity(new Intent().setComponent(page).putExtra(NAVIGATION_PAGE, uri.getPath()));
		return true;
	}

	/** Throws ActivityNotFoundException when no app opens the link. */
	static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** A message to write for sms and smsto links, else a view of the link. */
	static Intent createIntent(Uri uri, String scheme) {
		boolean sms = "sms".equals(scheme) || "smsto".equals(scheme);
		return new Intent(sms ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}
}
