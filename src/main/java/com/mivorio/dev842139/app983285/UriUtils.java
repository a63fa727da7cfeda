package com.mivorio.dev842139.app983285;

import android.net.Uri;

/**
 * Kinds of links and their short forms for messages.
 */
final class UriUtils {
	private static final int MAX_DISPLAY_LENGTH = 40;

	private UriUtils() {
	}

	/** A link to a page of this app: mivorio://Page[/path]. */
	static boolean isAppLink(Uri uri) {
		return "mivorio".equalsIgnoreCase(uri.getScheme());
	}

	static boolean isWebLink(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/** Host and path, or the whole link when it has no host. */
	static String getDisplayName(Uri uri) {
		if (uri.getHost() == null) {
			return uri.toString();
		}
		return uri.getHost() + (uri.getPath() == null ? "" : uri.getPath());
	}

	/** Trimmed, and cut with an ellipsis when it is long. */
	static String formatDisplayName(String name) {
		String text = name.trim();
		return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}

	/** The tel: link of the number in a tel link. */
	static String getPhoneNumber(Uri uri) {
		return "tel:" + uri.getSchemeSpecificPart();
	}
}
