/*
 * Connects TrackInfoPage to Audio542381_PlaylistManager. Unlike the year-based pages, the fourth
 * info field is genre, matching the heading_genre column. getTrackInfo passes lastBadHtml and four
 * helpers bound to pendingItem. Those helpers and setStreamInfo fill the six trackInfo strings and
 * set trackInfoReady. getTrackInfoTexts exposes the strings only while trackInfoReady is set, and
 * onTrackInfoDismissed clears it.
 */
package com.mivorio.dev842139.app983285;

/**
 * An audio page: lists its tracks through its playlist manager and shows a track's info.
 */
public class Audio542381 extends TrackInfoPage
{
	/**
	 * Updated by Audio542381_MetadataListener after a parse or IO failure and reused by the next
	 * getTrackInfo.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoStatus, trackInfoDescription;
	boolean trackInfoReady;

	public Audio542381()
	{
		super(Audio542381_PlaylistManager.class, Audio542381_PlaylistManager.getPrefix(), "Audio542381/playlist_12",
				R.string.Audio542381_activity_title, R.layout.audio_list_row_audio542381, R.string.heading_genre,
				R.array.Audio542381_track_files, R.array.Audio542381_track_titles, R.array.Audio542381_track_descriptions,
				R.array.Audio542381_track_types);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio542381_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio542381_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	void getTrackInfo()
	{
		getTrackInfo(lastBadHtml, new Audio542381_MetadataListener(this, pendingItem),
				new Audio542381_TrackInfoResultCallback(this, pendingItem),
				new Audio542381_TrackInfoNoResultRunnable(this, pendingItem), new Audio542381_TrackInfoErrorRunnable(this));
	}

	@Override
	String[] getTrackInfoTexts()
	{
		// Order is title, artist, album, genre, status, description; null means no info is
		// showing.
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
		// A stream has no artist, album or genre, so values from a previous track are cleared.
		trackInfoArtist = trackInfoAlbum = trackInfoGenre = "";
		trackInfoDescription = descriptionText;
		updateTrackInfoDialog();
		trackInfoReady = true;
	}
}
