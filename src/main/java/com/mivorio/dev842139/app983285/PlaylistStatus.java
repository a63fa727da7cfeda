package com.mivorio.dev842139.app983285;

/**
 * What a playlist manager last did. The names are stored in preferences and sent in broadcasts,
 * and read back with valueOf.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
