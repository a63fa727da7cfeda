/*
 * Sets up TrackInfoPage with this page's playlist manager, playlist path, row layout, genre
 * heading and track arrays, and keeps the six texts its track-info dialog shows. getTrackInfo
 * passes the base lookup four helpers built for pendingItem. Whatever fills the fields sets
 * infoReady, which gates getTrackInfoTexts and is cleared on dismissal.
 */
package com.mivorio.dev842139.app983285;

/**
 * An audio page: lists its tracks through its playlist manager and shows a track's info.
 */
public class Audio542348 extends TrackInfoPage
{
	/**
	 * It is passed as the first argument of each lookup, and volatile so that a value written on
	 * any thread is visible to getTrackInfo.
	 */
	volatile String lastBadHtml;
	String title, artist, album, genre, status, description;
	boolean infoReady;

	public Audio542348()
	{
		super(Audio542348_PlaylistManager.class, Audio542348_PlaylistManager.getPrefix(), "Audio542348/playlist_5",
				R.string.Audio542348_activity_title, R.layout.audio_list_row_audio542348, R.string.heading_genre,
				R.array.Audio542348_track_files, R.array.Audio542348_track_titles, R.array.Audio542348_track_descriptions,
				R.array.Audio542348_track_types);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio542348_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio542348_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	void getTrackInfo()
	{
		getTrackInfo(lastBadHtml, new MetadataListener(this, pendingItem), new TrackInfoResultCallback(this, pendingItem),
				new TrackInfoNoResultRunnable(this, pendingItem), new TrackInfoErrorRunnable(this));
	}

	@Override
	String[] getTrackInfoTexts()
	{
		return infoReady ? new String[] {title, artist, album, genre, status, description} : null;
	}

	@Override
	void onTrackInfoDismissed()
	{
		infoReady = false;
	}

	@Override
	void setStreamInfo(String titleText, String statusText, String descriptionText)
	{
		title = titleText;
		status = statusText;
		// Stream info supplies only title, status and description, so artist, album and genre are
		// blanked rather than left from an earlier track. infoReady is raised only after
		// updateTrackInfoDialog returns.
		artist = album = genre = "";
		description = descriptionText;
		updateTrackInfoDialog();
		infoReady = true;
	}
}
