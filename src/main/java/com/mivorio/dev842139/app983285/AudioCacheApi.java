/*
 * Declares the operations on the audio cache: loading or merging cache files, and starting,
 * cancelling and deleting downloads. It also covers setting an item's status, progress and pin,
 * and mapping between item keys and file paths. StatusListener receives a key and its new status.
 */
package com.mivorio.dev842139.app983285;

import android.app.PendingIntent;

/**
 * What a page asks of the audio cache once it is bound to AudioCacheService. Items are keyed by
 * their URI.
 */
public interface AudioCacheApi {
	interface StatusListener {
		void onStatusChanged(String itemKey, CacheItem.CacheStatus status);
	}

	void selectFile(String fileName);

	void mergeAndDelete(String fileName);

	boolean downloadItem(String uri);

	/**
	 * overwrite and autoplay are passed with a PendingIntent that is used when autoplay is
	 * requested.
	 */
	boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayAction);

	void cancelDownload(String itemKey);

	boolean deleteItem(String itemKey);

	void setItemStatus(String itemKey, CacheItem.CacheStatus status);

	void setItemProgress(String itemKey, int progress);

	void setItemProgressAndStatus(String itemKey, int progress, CacheItem.CacheStatus status);

	void setItemPinned(String itemKey, boolean pinned);

	CacheItem getItem(String itemKey);

	boolean isTracked(String itemKey);

	boolean isDownloaded(String itemKey);

	String getItemPath(String keyOrFileName);

	String getItemKey(String path);

	String getCacheDirectory();
}
