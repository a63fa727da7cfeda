package com.mivorio.dev842139.app983285;

/**
 * The status of a live SHOUTcast stream, as its 7.html page gives it.
 */
public final class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata();

	public int currentListeners;
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	String streamTitle = "";

	/** Never null. */
	public String getStreamTitle() {
		return streamTitle;
	}

	/** One shared instance: callers compare with it by reference. */
	public static TrackMetadata empty() {
		return EMPTY;
	}
}
