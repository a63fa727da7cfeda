/*
 * Keeps CacheItem entries in an access-ordered LinkedHashMap, so a get or put moves a key to the
 * end. Setters create missing keys through entry, which may evict. They then call statusListener
 * after releasing the lock, passing the key's current status. writeTo and readFrom persist the map
 * as a JSON array. File names are stored relative to the cache directory when possible and are
 * turned back into paths by resolve.
 */
package com.mivorio.dev842139.app983285;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

/**
 * The cache entries by key, least recently used first. Past maxItems the map drops its oldest
 * entry that is neither kept nor busy, and deletes that entry's file.
 */
public class AudioCacheMap {
	public interface FileDeleteListener {
		void onFileDeleted(String itemKey, String itemPath, boolean success);
	}

	/**
	 * With maxItems 0 each new entry triggers an eviction scan, but the scan skips the new key, so
	 * that entry stays.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * The third argument true selects access order, so even items.get reorders entries; this is
	 * why read methods hold the lock too.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
	private final int maxItems;
	AudioCacheApi.StatusListener statusListener;
	FileDeleteListener deleteListener;

	public AudioCacheMap(int maxItems, FileDeleteListener deleteListener) {
		this.maxItems = maxItems;
		this.deleteListener = deleteListener;
	}

	/** The entries of other replace those of this map under the same key. */
	public void mergeFrom(AudioCacheMap other) {
		CacheItem[] merged;
		// The copy is made under other's lock and the insert under this lock, so the two locks are
		// never held at once. Holding both could deadlock two maps that merge into each other.
		synchronized(other) {
			merged = new CacheItem[other.items.size()];
			int i = 0;
			for(CacheItem item : other.items.values()) {
				merged[i++] = item.copy();
			}
		}
		synchronized(this) {
			for(CacheItem item : merged) {
				// Entries go straight into items, not through entry, so a merge neither evicts nor
				// notifies statusListener.
				items.put(item.key, item);
			}
		}
	}

	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		// Downloaded requires both pinned and a file name; an unpinned entry with a file counts
		// only as tracked.
		return item != null && item.pinned && item.fileName.length() > 0;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key gives CacheItem.empty() rather than null.
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.CacheStatus getItemStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}

	/**
	 * The field is set under the lock, and changed runs after the lock is released, so listener
	 * code can call back into the map.
	 */
	public void setStatus(String key, CacheItem.CacheStatus status) {
		synchronized(this) {
			entry(key).status = status;
		}
		changed(key);
	}

	public void setProgress(String key, int progress) {
		synchronized(this) {
			entry(key).progress = progress;
		}
		changed(key);
	}

	public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
		synchronized(this) {
			CacheItem item = entry(key);
			item.progress = progress;
			item.status = status;
		}
		changed(key);
	}

	public void setPinned(String key, boolean pinned) {
		synchronized(this) {
			entry(key).pinned = pinned;
		}
		changed(key);
	}

	/** Stores the path relative to the cache directory when it lies inside it. */
	public void setPath(String key, String path) {
		String dir = getDirectory() + File.separator;
		synchronized(this) {
			// If the directory is /s/audio_cache, the path /s/audio_cache/a.mp3 is stored as
			// a.mp3, while /t/a.mp3 stays absolute.
			entry(key).fileName = path.startsWith(dir) ? path.substring(dir.length()) : path;
		}
		changed(key);
	}

	/** A path in the cache directory named after the key, keeping the key's file extension. */
	public String createItemPath(String key) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		// A name-based UUID of the key's UTF-8 bytes, so one key always maps to the same file; a
		// key ending in .mp3 gives the UUID plus .mp3.
		String name = UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
		return new File(getDirectory(), extension.length() > 0 ? name + "." + extension : name).getPath();
	}

	/** The absolute path of a tracked key's file, or of the given file name. */
	public synchronized String getItemPath(String keyOrName) {
		CacheItem item = items.get(keyOrName);
		// An untracked argument is treated as a file name; relative names resolve under the cache
		// directory.
		return resolve(item != null ? item.fileName : keyOrName);
	}

	public synchronized String getItemKey(String path) {
		String absolute = resolve(path);
		for(CacheItem item : items.values()) {
			// Compares resolved paths, so a relative stored name matches its absolute form;
			// entries with empty names never match.
			if(item.fileName.length() > 0 && resolve(item.fileName).equals(absolute)) {
				return item.key;
			}
		}
		return "";
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev842139.app983285/files/audio_cache").getPath();
	}

	public synchronized void writeTo(OutputStream out) throws IOException {
		JSONArray array = new JSONArray();
		try {
			// Entries are written oldest access first, and readFrom inserts them in that order, so
			// the recency order survives a save and reload.
			for(CacheItem item : items.values()) {
				array.put(new JSONObject().put("key", item.key).put("fileName", item.fileName)
						.put("status", item.status.name()).put("pinned", item.pinned).put("progress", item.progress));
			}
		}
		catch(JSONException e) {
			throw new IOException(e);
		}
		out.write(array.toString().getBytes(Charset.forName("UTF-8")));
	}

	public static AudioCacheMap readFrom(InputStream in, FileDeleteListener deleteListener) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
		// The \A delimiter makes the whole stream one token; an empty stream has no token and
		// reads as an empty array.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		try {
			JSONArray array = new JSONArray(scanner.hasNext() ? scanner.next() : "[]");
			for(int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CacheItem item = new CacheItem(json.getString("key"));
				item.fileName = json.optString("fileName");
				// An unknown status name throws IllegalArgumentException, which is rethrown as
				// IOException below.
				item.status = CacheItem.CacheStatus.valueOf(json.optString("status", "NONE"));
				item.pinned = json.optBoolean("pinned");
				item.progress = json.optInt("progress");
				// Direct insertion skips entry, so a file with more entries than the default size
				// loads whole without eviction.
				map.items.put(item.key, item);
			}
		}
		catch(JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	private String resolve(String name) {
		// null gives "", and empty or absolute names come back unchanged; any other name is joined
		// to the cache directory.
		if(name == null || name.length() == 0 || new File(name).isAbsolute()) {
			return name == null ? "" : name;
		}
		return new File(getDirectory(), name).getPath();
	}

	/** The entry under key, made if missing; a new entry may push out the oldest idle one. */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if(item == null) {
			item = new CacheItem(key);
			items.put(key, item);
			// Only a new entry can push the size over maxItems. For example, with maxItems 2 and
			// two entries, a third key makes the size 3 and removes one older idle entry.
			if(items.size() > maxItems) {
				evictOldest(key);
			}
		}
		return item;
	}

	private void evictOldest(String newKey) {
		for(Iterator<CacheItem> it = items.values().iterator(); it.hasNext(); ) {
			CacheItem item = it.next();
			CacheItem.CacheStatus s = item.status;
			// Skips pinned entries, the key just added, and entries that are queued, downloading,
			// playing, streaming or paused. If every entry is skipped, nothing is removed and the
			// size stays above maxItems.
			if(!item.pinned && !item.key.equals(newKey) && s != CacheItem.CacheStatus.QUEUED && s != CacheItem.CacheStatus.DOWNLOADING
					&& s != CacheItem.CacheStatus.PLAYING && s != CacheItem.CacheStatus.STREAMING
					&& s != CacheItem.CacheStatus.PAUSED) {
				// Removing through the iterator keeps the ongoing iteration valid.
				it.remove();
				File file = new File(resolve(item.fileName));
				// The listener hears only about files that existed, with the delete result; an
				// entry without a file is dropped silently.
				if(item.fileName.length() > 0 && file.exists()) {
					boolean deleted = file.delete();
					if(deleteListener != null) {
						deleteListener.onFileDeleted(item.key, file.getPath(), deleted);
					}
				}
				// At most one entry is evicted for each new entry.
				return;
			}
		}
	}

	private void changed(String key) {
		// Read once into a local so that a concurrent reassignment cannot make it null between the
		// check and the call.
		AudioCacheApi.StatusListener listener = statusListener;
		if(listener != null) {
			listener.onStatusChanged(key, getItemStatus(key));
		}
	}
}
