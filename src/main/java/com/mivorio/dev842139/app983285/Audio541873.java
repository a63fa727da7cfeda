/*
 * Configures TrackInfoPage with this page's playlist manager, playlist path, row layout, year
 * heading and track arrays, and holds the six texts its track-info dialog shows. getTrackInfo
 * starts the base lookup with four helpers bound to this page. Those helpers fill the trackInfo
 * fields and set showingTrackInfo, which getTrackInfoTexts needs before it returns anything and
 * which onTrackInfoDismissed clears.
 */
package com.mivorio.dev842139.app983285;

/**
 * An audio page: lists its tracks through its playlist manager and shows a track's info.
 */
public class Audio541873 extends TrackInfoPage
{
	/**
	 * The metadata listener stores a failing URL here on a parse or I/O error, and the next lookup
	 * receives it. It is volatile so that write is visible to a read on any thread.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	boolean showingTrackInfo;

	public Audio541873()
	{
		super(Audio541873_PlaylistManager.class, Audio541873_PlaylistManager.getPrefix(), "Audio541873/playlist_13",
				R.string.Audio541873_activity_title, R.layout.audio_list_row_audio541873, R.string.heading_year,
				R.array.Audio541873_track_files, R.array.Audio541873_track_titles, R.array.Audio541873_track_descriptions,
				R.array.Audio541873_track_types);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio541873_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio541873_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	void getTrackInfo()
	{
		// Each helper keeps the pendingItem of this moment, so its results stay tied to that item
		// even if pendingItem later changes.
		getTrackInfo(lastBadHtml, new Audio541873_MetadataListener(this, pendingItem),
				new Audio541873_TrackInfoResultCallback(this, pendingItem),
				new Audio541873_TrackInfoNoResultRunnable(this, pendingItem), new Audio541873_TrackInfoErrorRunnable(this));
	}

	@Override
	String[] getTrackInfoTexts()
	{
		return showingTrackInfo ? new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
				trackInfoDescription} : null;
	}

	@Override
	void onTrackInfoDismissed()
	{
		showingTrackInfo = false;
	}

	@Override
	void setStreamInfo(String titleText, String statusText, String descriptionText)
	{
		trackInfoTitle = titleText;
		trackInfoShoutcast = statusText;
		trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		trackInfoDescription = descriptionText;
		updateTrackInfoDialog();
		showingTrackInfo = true;
	}
}
