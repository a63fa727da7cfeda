/*
 * Configures TrackInfoPage with this page's playlist manager, playlist path, row layout, genre
 * heading and track arrays, and holds the six texts of its track-info dialog. getTrackInfo starts
 * the base lookup with a listener, result callback, no-result runnable and error runnable, all
 * bound to this page. The result, no-result and stream paths write the trackInfo fields and then
 * set trackInfoReady. getTrackInfoTexts returns null until that flag is set, and
 * onTrackInfoDismissed clears it.
 */
package com.mivorio.dev842139.app983285;

/**
 * An audio page: lists its tracks through its playlist manager and shows a track's info.
 */
public class Audio542349 extends TrackInfoPage
{
	/**
	 * The listener writes this on a parse or I/O error, and the next lookup receives it; volatile
	 * makes that write visible across threads.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoStatus, trackInfoDescription;
	boolean trackInfoReady;

	public Audio542349()
	{
		super(Audio542349_PlaylistManager.class, Audio542349_PlaylistManager.getPrefix(), "Audio542349/playlist_6",
				R.string.Audio542349_activity_title, R.layout.audio_list_row_audio542349, R.string.heading_genre,
				R.array.Audio542349_track_files, R.array.Audio542349_track_titles, R.array.Audio542349_track_descriptions,
				R.array.Audio542349_track_types);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio542349_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio542349_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	void getTrackInfo()
	{
		// The helpers capture pendingItem now, so a later selection does not change which item
		// their results describe.
		getTrackInfo(lastBadHtml, new Audio542349_MetadataListener(this, pendingItem),
				new Audio542349_TrackInfoResultCallback(this, pendingItem),
				new Audio542349_TrackInfoNoResultRunnable(this, pendingItem), new Audio542349_TrackInfoErrorRunnable(this));
	}

	@Override
	String[] getTrackInfoTexts()
	{
		return trackInfoReady ? new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoStatus,
				trackInfoDescription} : null;
	}

	@Override
	void onTrackInfoDismissed()
	{
		trackInfoReady = false;
	}

	@Override
	void setStreamInfo(String titleText, String statusText, String descriptionText)
	{
		trackInfoTitle = titleText;
		trackInfoStatus = statusText;
		// Stream info has no artist, album or genre, so these become empty strings. The ready flag
		// is set only after updateTrackInfoDialog returns.
		trackInfoArtist = trackInfoAlbum = trackInfoGenre = "";
		trackInfoDescription = descriptionText;
		updateTrackInfoDialog();
		trackInfoReady = true;
	}
}
