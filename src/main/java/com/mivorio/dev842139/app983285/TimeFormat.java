package com.mivorio.dev842139.app983285;

import java.util.Locale;

/** Formats a play position in milliseconds as m:ss, or h:mm:ss from one hour on. */
final class TimeFormat {
	private TimeFormat() {
	}

	static String format(long ms) {
		long seconds = ms / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds / 60) % 60;
		if(hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
