package com.mivorio.dev842139.app983285;

import android.net.Uri;

/**
 * Builds the links that pages hand to other apps. The int arguments are opaque link flags that
 * leave the link as it is.
 */
final class UriBuilder {
	private UriBuilder() {
	}

	static Uri fromString(String uri, int flags) {
		return Uri.parse(uri);
	}

	static Uri withFlags(Uri uri, int flags) {
		return uri;
	}

	/** The link with its scheme in lower case. */
	static Uri normalize(Uri uri) {
		return uri.normalizeScheme();
	}
}
