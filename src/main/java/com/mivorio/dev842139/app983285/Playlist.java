/*
 * Holds a page's tracks as AudioItems, along with the page's source arrays and descriptive fields,
 * and moves a current index through them in list order or in a shuffled order. next and previous
 * count in playback positions, and playbackIndex maps each position to a list index through order
 * while SHUFFLE is on. toJson and fromJson give the stored form that PlaylistLoader writes through
 * a temporary file and reads back. PlaylistBuilder makes a new instance from parallel arrays and
 * fetches an RSS feed for each entry that names one. Builder and loader each keep a volatile
 * state; once it is CANCELLED their setState refuses any change, and their loops check it between
 * steps.
 */
package com.mivorio.dev842139.app983285;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of an audio page, in list order, with the order they are played in. Built by
 * {@link PlaylistBuilder}, written to and read from a private file by {@link PlaylistLoader}.
 */
public class Playlist {
	/**
	 * SHUFFLE sends playbackIndex through order; SEQUENTIAL plays positions as list indices.
	 */
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * Only next with AdvanceReason.AUTOMATIC reads this: ONE_TRACK repeats the current item,
	 * ALL_TRACKS wraps from the last position to the first, and OFF ends with null.
	 */
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * Stored by name and read back with valueOf, so a stored name that this enum lacks makes
	 * fromJson throw IllegalArgumentException.
	 */
	public enum LoadMode {
		AUTOMATIC
	}

	/** MANUAL always wraps around; AUTOMATIC follows the repeat mode. */
	public enum AdvanceReason {
		MANUAL, AUTOMATIC
	}

	/**
	 * Written as "format" by toJson; fromJson does not read it.
	 */
	private static final int FORMAT = 1;
	/**
	 * JSON keys of the twelve descriptive fields, in the order that metadata() returns and
	 * setMetadata reads; reordering one of the three shifts values onto the wrong keys.
	 */
	private static final String[] METADATA = {"author", "artist", "album", "genre", "artwork",
			"description", "link", "category", "options", "source", "sourceType", "target"};
	/**
	 * Keys under "sources" for the four parallel arrays, in the order of sources() and of
	 * arrays[0] to arrays[3] in fromJson.
	 */
	private static final String[] SOURCES = {"files", "titles", "descriptions", "trackTypes"};

	public String id;
	public String title;
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public String author, artist, album, genre, artwork, description, link, category, options;
	public String source, sourceType, target;
	public int flags;
	public String[] files, titles, descriptions, trackTypes;

	/** When the tracks were built; kept through save and load so the list can go stale. */
	long timestamp;
	private final List<AudioItem> items = new ArrayList<>();
	/** Playback order as list indices, used while shuffled; null until shuffle is first called. */
	private int[] order;
	/**
	 * A list index, not a playback position; -1 means no current item, and setCurrentIndex does no
	 * range check, so getCurrentItem answers null for any index out of range.
	 */
	private int currentIndex = -1;

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int i) {
		currentIndex = i;
	}

	public boolean isCurrentIndex(int i) {
		// Without the -1 check, asking about -1 while nothing is current would answer true.
		return i != -1 && i == currentIndex;
	}

	public String getItemUri(int i) {
		AudioItem item = getItem(i);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for(int i = 0; i < items.size(); i++) {
			if(AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for(int i = 0; i < items.size(); i++) {
			// Returns the first match, so of two tracks with the same URI only the earlier one is
			// found.
			if(items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same logical list, such as the page's list and the one the service plays. */
	public boolean isSameAs(Playlist p) {
		// Needs a non-null id, so two lists without ids are never the same.
		return p != null && id != null && id.equals(p.id);
	}

	/** The same instance. */
	public boolean matches(Object o) {
		return o == this;
	}

	public boolean hasSameOrder(Playlist p) {
		if(p == null || p.size() != size()) {
			return false;
		}
		for(int k = 0; k < size(); k++) {
			// Compares in playback order and with equals, so the same tracks shuffled differently
			// do not match; playbackIndex may build a missing order on either list while this
			// runs.
			if(!items.get(playbackIndex(k)).equals(p.items.get(p.playbackIndex(k)))) {
				return false;
			}
		}
		return true;
	}

	/** A new random playback order that starts with the current item. */
	public void shuffle() {
		List<Integer> indices = new ArrayList<>();
		for(int i = 0; i < size(); i++) {
			indices.add(i);
		}
		Collections.shuffle(indices);
		if(isValidIndex(currentIndex)) {
			// Integer.valueOf makes remove drop the value rather than the item at that position;
			// for size 4, current 2 and a shuffle of [3,2,0,1], this gives [3,0,1] and then
			// [2,3,0,1].
			indices.remove(Integer.valueOf(currentIndex));
			indices.add(0, currentIndex);
		}
		order = new int[indices.size()];
		for(int k = 0; k < order.length; k++) {
			order[k] = indices.get(k);
		}
	}

	public AudioItem next(AdvanceReason reason) {
		// With nothing current, k is -1, so the step below lands on position 0 and ONE_TRACK falls
		// through to that first position.
		int k = playbackPosition();
		if(size() == 0) {
			return null;
		}
		if(reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && k != -1) {
			return getCurrentItem();
		}
		// For size 3 at position 2, AUTOMATIC with OFF returns null and leaves currentIndex as it
		// was, while MANUAL wraps to position 0.
		if(++k >= size()) {
			if(reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
				return null;
			}
			k = 0;
		}
		currentIndex = playbackIndex(k);
		return getCurrentItem();
	}

	public AudioItem previous() {
		if(size() == 0) {
			return null;
		}
		// Ignores the repeat mode and always wraps: from position 0, or with nothing current (k is
		// -2), it moves to the last position.
		int k = playbackPosition() - 1;
		currentIndex = playbackIndex(k < 0 ? size() - 1 : k);
		return getCurrentItem();
	}

	/** A list in SHUFFLE mode without a fitting order, such as one set from the settings, gets one. */
	private boolean isShuffled() {
		// Runs on every playbackIndex call, so a read such as hasSameOrder can create or replace
		// order once the track count no longer matches it.
		if(shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != size())) {
			shuffle();
		}
		return shuffleMode == ShuffleMode.SHUFFLE;
	}

	private int playbackIndex(int k) {
		return isShuffled() ? order[k] : k;
	}

	private int playbackPosition() {
		// A linear search that maps each position in turn, so it costs one pass over the list.
		for(int k = 0; k < size(); k++) {
			if(playbackIndex(k) == currentIndex) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * Whether the page's arrays name a feed, which a playlist manager has to fetch and expand.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Runs to the longer array's length; at() gives null past the shorter one's end.
		for(int i = 0; i < Math.max(types.length, files.length); i++) {
			if(isFeed(at(types, i), at(files, i))) {
				return true;
			}
		}
		return false;
	}

	/** Called before a page compares its list with the service's; the lists need no upkeep. */
	public static void checkState() {
	}

	private static boolean isFeed(String type, String file) {
		if(AudioItem.Type.parse(type) == AudioItem.Type.FEED) {
			return true;
		}
		Uri uri = Uri.parse(file == null ? "" : file);
		String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
		return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
				&& (path.endsWith(".rss") || path.endsWith(".xml"));
	}

	private static String at(String[] array, int i) {
		return array != null && i < array.length ? array[i] : null;
	}

	private static String[] concat(String[] a, String[] b) {
		// With one side null, the other array itself is returned, not a copy; with both null, null
		// is returned.
		if(a == null || b == null) {
			return a == null ? b : a;
		}
		String[] both = new String[a.length + b.length];
		System.arraycopy(a, 0, both, 0, a.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}

	private String[] metadata() {
		return new String[] {author, artist, album, genre, artwork, description, link, category, options,
				source, sourceType, target};
	}

	private void setMetadata(String[] m) {
		author = m[0]; artist = m[1]; album = m[2]; genre = m[3]; artwork = m[4]; description = m[5];
		link = m[6]; category = m[7]; options = m[8]; source = m[9]; sourceType = m[10]; target = m[11];
	}

	private String[][] sources() {
		return new String[][] {files, titles, descriptions, trackTypes};
	}

	JSONObject toJson() throws JSONException {
		// org.json's put drops a key whose value is null, so null fields are left out here and
		// read back as null by optString below.
		JSONObject json = new JSONObject().put("format", FORMAT).put("timestamp", timestamp)
				.put("id", id).put("title", title).put("folder", folder).put("loadMode", loadMode.name())
				.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
				.put("currentIndex", currentIndex).put("flags", flags);
		// order is present only after shuffle has run; it holds list indices in playback order.
		if(order != null) {
			JSONArray positions = new JSONArray();
			for(int i : order) {
				positions.put(i);
			}
			json.put("order", positions);
		}
		String[] m = metadata();
		for(int i = 0; i < METADATA.length; i++) {
			json.put(METADATA[i], m[i]);
		}
		JSONObject sources = new JSONObject();
		String[][] arrays = sources();
		for(int i = 0; i < SOURCES.length; i++) {
			// Null arrays are skipped, so they come back null rather than empty.
			if(arrays[i] != null) {
				sources.put(SOURCES[i], new JSONArray(Arrays.asList(arrays[i])));
			}
		}
		JSONArray tracks = new JSONArray();
		for(AudioItem item : items) {
			tracks.put(item.toJson());
		}
		return json.put("sources", sources).put("tracks", tracks);
	}

	static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist p = new Playlist();
		// A missing timestamp reads as 0.
		p.timestamp = json.optLong("timestamp", 0);
		p.id = optString(json, "id");
		p.title = optString(json, "title");
		p.folder = optString(json, "folder");
		// valueOf throws IllegalArgumentException on an unknown name; PlaylistLoader.load catches
		// it and marks the load FAILED.
		p.loadMode = LoadMode.valueOf(json.optString("loadMode", p.loadMode.name()));
		p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", p.shuffleMode.name()));
		p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", p.repeatMode.name()));
		p.flags = json.optInt("flags");
		String[] m = new String[METADATA.length];
		for(int i = 0; i < m.length; i++) {
			m[i] = optString(json, METADATA[i]);
		}
		p.setMetadata(m);
		// Without a "sources" object, all four arrays stay null.
		JSONObject sources = json.optJSONObject("sources");
		String[][] arrays = new String[SOURCES.length][];
		for(int i = 0; sources != null && i < SOURCES.length; i++) {
			JSONArray array = sources.optJSONArray(SOURCES[i]);
			if(array != null) {
				arrays[i] = new String[array.length()];
				for(int j = 0; j < array.length(); j++) {
					arrays[i][j] = array.isNull(j) ? null : array.getString(j);
				}
			}
		}
		p.files = arrays[0];
		p.titles = arrays[1];
		p.descriptions = arrays[2];
		p.trackTypes = arrays[3];
		JSONArray tracks = json.optJSONArray("tracks");
		for(int i = 0; tracks != null && i < tracks.length(); i++) {
			p.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
		}
		JSONArray positions = json.optJSONArray("order");
		// A stored order is kept only when its length equals the track count; otherwise order
		// stays null and SHUFFLE builds a new one on first use.
		if(positions != null && positions.length() == p.size()) {
			p.order = new int[positions.length()];
			for(int k = 0; k < p.order.length; k++) {
				p.order[k] = positions.getInt(k);
			}
		}
		// Not checked against the track count; getItem guards reads.
		p.currentIndex = json.optInt("currentIndex", -1);
		return p;
	}

	private static String optString(JSONObject json, String key) {
		// isNull is true both for a missing key and for JSON null, so neither comes back as text.
		return json.isNull(key) ? null : json.optString(key);
	}

	/**
	 * Reads a playlist from, or writes one to, a file in the app's private storage. Its state may
	 * be set to CANCELLED from another thread at any time; it never changes after that.
	 */
	public static class PlaylistLoader {
		public enum LoadState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile, so the loop in load sees a CANCELLED written by another thread.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** When the tracks of the file read were built, in epoch milliseconds; 0 if unknown. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing one throws FileNotFoundException, a malformed one fails. */
		public void load(Context context, String filename) throws IOException {
			if(!setState(LoadState.RUNNING)) {
				return;
			}
			// Opened outside the try, so a missing file throws before finally runs, and nothing is
			// left to close.
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// After cancellation, the bytes read so far are still parsed, but setState then
				// leaves the state CANCELLED whether the parse succeeds or fails.
				for(int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
				playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
				timestamp = playlist.timestamp;
				setState(LoadState.DONE);
			}
			catch(JSONException | IllegalArgumentException e) {
				playlist = null;
				setState(LoadState.FAILED);
			}
			finally {
				in.close();
			}
		}

		/**
		 * Null before a load, after a failed one, and when the loader was made without a playlist.
		 */
		public Playlist readPlaylist(Context context) {
			return playlist;
		}

		/** Writes the playlist to a temporary file first, so a failed save leaves the old file. */
		public void save(Context context, String filename) throws IOException {
			// Unlike load, save goes on when cancelled; setState just leaves the state CANCELLED.
			setState(LoadState.RUNNING);
			String temporary = filename + ".tmp";
			OutputStream out = context.openFileOutput(temporary, Context.MODE_PRIVATE);
			try {
				out.write(playlist.toJson().toString().getBytes("UTF-8"));
			}
			catch(JSONException e) {
				throw new IOException(e);
			}
			finally {
				out.close();
			}
			// renameTo reports failure by returning false rather than throwing, hence the check.
			if(!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(filename))) {
				throw new IOException("Cannot replace " + filename);
			}
			setState(LoadState.DONE);
		}

		/** Moves to the given state unless cancelled; returns whether it did. */
		private boolean setState(LoadState next) {
			if(state == LoadState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}
	}

	/**
	 * Builds a playlist. A page builds its list, or the track-less base of an expandable list,
	 * from its resource arrays; a playlist manager builds the expanded list on its worker thread,
	 * fetching each feed the arrays name.
	 */
	public static class PlaylistBuilder {
		/**
		 * Takes the first run of exactly four digits between word boundaries; a run such as 12345
		 * does not match.
		 */
		private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

		/**
		 * Becomes the playlist's title, and the text before its last slash becomes the folder.
		 */
		public String key;
		public String playlistId;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String author, artist, album, genre, artwork, description, link, category, options;
		public String source, sourceType, target;
		public int flags;
		public String[] files, titles, descriptions, trackTypes;

		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			playlistId = id;
			key = title;
		}

		/**
		 * Passes the arrays to addTracks in the order files, titles, descriptions, trackTypes,
		 * which differs from no argument here but matters to callers.
		 */
		public PlaylistBuilder withResources(Context context, int filesId, int titlesId, int descriptionsId,
				int trackTypesId) {
			Resources r = context.getResources();
			return addTracks(r.getStringArray(filesId), r.getStringArray(titlesId),
					r.getStringArray(descriptionsId), r.getStringArray(trackTypesId));
		}

		/**
		 * Adds one track per entry of the parallel arrays, or the items of the feed an entry
		 * names. A feed that cannot be read makes the build fail.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// A cancelled builder ignores the call.
			if(!setState(PlaylistLoader.LoadState.RUNNING)) {
				return this;
			}
			// Each call's arrays are appended to what earlier calls gave, so build sees every
			// source array.
			this.files = concat(this.files, files);
			this.titles = concat(this.titles, titles);
			this.descriptions = concat(this.descriptions, descriptions);
			this.trackTypes = concat(this.trackTypes, trackTypes);
			// The loop follows files; shorter titles, descriptions or types arrays give null
			// through at(), and cancellation is checked before each entry.
			for(int i = 0; files != null && i < files.length && !isCancelled(); i++) {
				if(!isFeed(at(trackTypes, i), files[i])) {
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
					continue;
				}
				try {
					addFeed(files[i]);
				}
				catch(IOException | XmlPullParserException e) {
					e.printStackTrace();
					// The first unreadable feed stops the loop; tracks added so far stay, but
					// build then returns null.
					setState(PlaylistLoader.LoadState.FAILED);
					return this;
				}
			}
			setState(PlaylistLoader.LoadState.DONE);
			return this;
		}

		private void addFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				XmlPullParser parser = Xml.newPullParser();
				// With namespaces off, prefixed names such as itunes:author arrive as written,
				// which the name checks in parseFeed rely on.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				// A null encoding lets the parser take it from the document.
				parser.setInput(connection.getInputStream(), null);
				parseFeed(parser);
			}
			finally {
				connection.disconnect();
			}
		}

		/** RSS: the channel's fields fill the metadata; each item with an enclosure is a track. */
		private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
			// item holds one entry's enclosure URL, title, description, itunes:author and pubDate
			// in slots 0 to 4; inImage keeps an image's title, link and url away from the channel
			// fields.
			String channelTitle = null, channelAuthor = null;
			String[] item = null;
			boolean inImage = false;
			for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
					event = parser.next()) {
				String name = parser.getName();
				if(event == XmlPullParser.END_TAG && "item".equals(name)) {
					// Items without an enclosure URL are dropped; artist falls back to the channel
					// author, but only one that was parsed before this item ends.
					if(!TextUtils.isEmpty(item[0])) {
						AudioItem track = new AudioItem(item[0], item[1], item[2], AudioItem.Type.REMOTE_FILE.name());
						track.album = channelTitle == null ? "" : channelTitle;
						track.artist = item[3] != null ? item[3] : (channelAuthor == null ? "" : channelAuthor);
						Matcher year = YEAR.matcher(item[4] == null ? "" : item[4]);
						track.year = year.find() ? year.group(1) : "";
						items.add(track);
					}
					item = null;
				}
				else if(event == XmlPullParser.END_TAG && "image".equals(name)) {
					inImage = false;
				}
				// End tags are handled above; everything below deals with start tags only.
				if(event != XmlPullParser.START_TAG) {
					continue;
				}
				if("item".equals(name)) {
					item = new String[5];
				}
				else if(item != null) {
					if("enclosure".equals(name)) {
						item[0] = parser.getAttributeValue(null, "url");
					}
					else if("title".equals(name)) {
						item[1] = parser.nextText();
					}
					else if("description".equals(name)) {
						item[2] = parser.nextText();
					}
					else if("itunes:author".equals(name)) {
						item[3] = parser.nextText();
					}
					else if("pubDate".equals(name)) {
						item[4] = parser.nextText();
					}
				}
				else if("image".equals(name)) {
					inImage = true;
				}
				else if("url".equals(name) && inImage) {
					// itunes:image and the image url both write artwork; the last one parsed wins.
					artwork = parser.nextText();
				}
				else if("itunes:image".equals(name)) {
					artwork = parser.getAttributeValue(null, "href");
				}
				else if("title".equals(name) && !inImage) {
					// Sets both the playlist's album and the album given to later tracks.
					album = channelTitle = parser.nextText();
				}
				else if("description".equals(name)) {
					description = parser.nextText();
				}
				else if("link".equals(name) && !inImage) {
					link = parser.nextText();
				}
				else if("category".equals(name)) {
					genre = category = parser.nextText();
				}
				else if("itunes:author".equals(name)) {
					author = artist = channelAuthor = parser.nextText();
				}
			}
		}

		/** The playlist, or null when a feed could not be read. */
		public Playlist build() {
			if(state == PlaylistLoader.LoadState.FAILED) {
				return null;
			}
			Playlist p = new Playlist();
			p.id = playlistId;
			p.title = key;
			// For key Music/Rock/List, the folder is Music/Rock; for /List, lastIndexOf is 0, so
			// folder is null.
			p.folder = key != null && key.lastIndexOf('/') > 0 ? key.substring(0, key.lastIndexOf('/')) : null;
			p.loadMode = loadMode;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.setMetadata(new String[] {author, artist, album, genre, artwork, description, link, category,
					options, source, sourceType, target});
			p.flags = flags;
			p.files = files;
			p.titles = titles;
			p.descriptions = descriptions;
			p.trackTypes = trackTypes;
			// Tracks are copied into the new list, while the source arrays are shared.
			p.items.addAll(items);
			// A fresh timestamp on each build, which PlaylistLoader stores and reads back.
			p.timestamp = System.currentTimeMillis();
			return p;
		}

		public void cancel() {
			// May be called from any thread; afterwards setState refuses every change and the
			// build and parse loops stop at their next check.
			state = PlaylistLoader.LoadState.CANCELLED;
		}

		private boolean setState(PlaylistLoader.LoadState next) {
			if(state == PlaylistLoader.LoadState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}
	}
}
