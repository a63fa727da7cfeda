package com.mivorio.dev842139.app983285;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

/**
 * The tags of an audio file. A tag the file lacks is null.
 */
public final class AudioMetadata {
	private static final AudioMetadata EMPTY = new AudioMetadata();

	public String title;
	public String artist;
	public String album;
	public String year;
	public String genre;
	/** No file tag gives this; it stays null. */
	public String description;

	public boolean isValid() {
		return !TextUtils.isEmpty(title) || !TextUtils.isEmpty(artist) || !TextUtils.isEmpty(album)
				|| !TextUtils.isEmpty(year) || !TextUtils.isEmpty(genre);
	}

	/** One shared instance: callers compare with it by reference. */
	public static AudioMetadata empty() {
		return EMPTY;
	}

	/** Reads the tags of the retriever's data source; empty() when it has none. */
	static AudioMetadata read(MediaMetadataRetriever retriever) {
		AudioMetadata tags = new AudioMetadata();
		tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		if(TextUtils.isEmpty(tags.artist)) {
			tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		}
		if(TextUtils.isEmpty(tags.artist)) {
			tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
		}
		tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if(TextUtils.isEmpty(tags.year)) {
			String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			tags.year = date != null && date.length() >= 4 ? date.substring(0, 4) : null;
		}
		tags.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		return tags.isValid() ? tags : EMPTY;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		}
		catch(java.io.IOException | RuntimeException e) {
			// nothing left to free
		}
	}
}
