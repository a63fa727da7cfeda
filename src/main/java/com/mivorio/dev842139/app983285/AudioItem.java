/*
 * A playlist track is a value object with public fields. It travels as JSON through toJson and
 * fromJson, and through Parcel between components. Every path builds it through the constructor,
 * which turns a null text into "" and parses the kind. Two items are the same track when their
 * uris match, while equals also compares titles.
 */
package com.mivorio.dev842139.app983285;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist folder, or a URL.
 */
public class AudioItem implements Parcelable {
	/** The track kinds that the R.array.*_track_types arrays name. */
	public enum Type {
		FILE, REMOTE_FILE, LIVE_STREAM, FEED;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * Trims and upper-cases the name, so " remote_file " gives REMOTE_FILE. Null, empty or
		 * unknown names give FILE.
		 */
		static Type parse(String name) {
			if(!TextUtils.isEmpty(name)) {
				try {
					return valueOf(name.trim().toUpperCase(java.util.Locale.US));
				}
				catch(IllegalArgumentException e) {
					// an unknown kind falls through to the default
				}
			}
			return FILE;
		}
	}

	/**
	 * A single shared instance is returned by empty(), so its public fields are shared by every
	 * caller.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE.name());

	public String uri;
	public String title;
	public String description;
	public String album = "";
	public String artist = "";
	public String year = "";
	public Type type;

	public AudioItem(String uri, String title, String description, String trackType) {
		this.uri = uri == null ? "" : uri;
		this.title = title == null ? "" : title;
		this.description = description == null ? "" : description;
		this.type = Type.parse(trackType);
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * False whenever a is null, even when b is null too.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && uri.equals(other.uri);
	}

	public boolean isAsset() {
		return !TextUtils.isEmpty(uri) && Uri.parse(uri).getScheme() == null;
	}

	/**
	 * Only http and https count. An empty uri or a "file:" uri is not remote.
	 */
	public boolean isRemote() {
		String scheme = Uri.parse(uri).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	public boolean isCacheable() {
		return isRemote() && !type.isLiveStream();
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("uri", uri).put("title", title).put("description", description)
				.put("type", type.name()).put("album", album).put("artist", artist).put("year", year);
	}

	/**
	 * optString gives "" for a missing key, so a missing type becomes FILE and missing tags become
	 * "".
	 */
	static AudioItem fromJson(JSONObject json) {
		AudioItem item = new AudioItem(json.optString("uri"), json.optString("title"),
				json.optString("description"), json.optString("type"));
		item.album = json.optString("album");
		item.artist = json.optString("artist");
		item.year = json.optString("year");
		return item;
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		// Only uri and title are compared; description, type and the tags are ignored. hashCode
		// uses the same two fields so that equal items hash alike.
		return uri.equals(other.uri) && title.equals(other.title);
	}

	@Override
	public int hashCode() {
		return uri.hashCode() * 31 + title.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments from left to right, so the four reads take uri, title,
			// description and type in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
