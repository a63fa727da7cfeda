package com.mivorio.dev842139.app983285;

/**
 * One entry of the audio cache: the state of a track's download and playback.
 */
public class CacheItem {
	public enum CacheStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public String key;
	/** The file, relative to the cache directory or absolute; "" when there is none. */
	public String fileName = "";
	public CacheStatus status = CacheStatus.NONE;
	/** The downloaded file is kept. */
	public boolean pinned;
	/** The playback position in ms. */
	public int progress;

	CacheItem(String key) {
		this.key = key;
	}

	public static CacheItem empty() {
		return new CacheItem("");
	}

	CacheItem copy() {
		CacheItem item = new CacheItem(key);
		item.fileName = fileName;
		item.status = status;
		item.pinned = pinned;
		item.progress = progress;
		return item;
	}
}
