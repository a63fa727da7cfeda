/*
 * Supplies TrackInfoPage with this page's playlist manager, playlist path, row layout, genre
 * heading and track arrays, and stores the six texts of its track-info dialog. getTrackInfo hands
 * the base lookup four helpers built for pendingItem. The result, no-result and stream paths fill
 * itemName through description and then set infoLoaded, which getTrackInfoTexts needs and
 * onTrackInfoDismissed clears.
 */
package com.mivorio.dev842139.app983285;

/**
 * An audio page: lists its tracks through its playlist manager and shows a track's info.
 */
public class Audio542351 extends TrackInfoPage
{
	/**
	 * The metadata listener sets this on a parse or I/O error, and it is passed to the next
	 * lookup; volatile keeps that write visible across threads.
	 */
	volatile String lastBadHtml;
	String itemName, artist, album, genre, status, description;
	boolean infoLoaded;

	public Audio542351()
	{
		super(Audio542351_PlaylistManager.class, Audio542351_PlaylistManager.getPrefix(), "Audio542351/playlist_7",
				R.string.Audio542351_activity_title, R.layout.audio_list_row_audio542351, R.string.heading_genre,
				R.array.Audio542351_track_files, R.array.Audio542351_track_titles, R.array.Audio542351_track_descriptions,
				R.array.Audio542351_track_types);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio542351_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio542351_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	void getTrackInfo()
	{
		getTrackInfo(lastBadHtml, new Audio542351_MetadataListener(this, pendingItem),
				new Audio542351_TrackInfoResultCallback(this, pendingItem),
				new Audio542351_TrackInfoNoResultRunnable(this, pendingItem), new Audio542351_TrackInfoErrorRunnable(this));
	}

	@Override
	String[] getTrackInfoTexts()
	{
		// The order is title, artist, album, genre, status, description, with itemName holding the
		// title.
		return infoLoaded ? new String[] {itemName, artist, album, genre, status, description} : null;
	}

	@Override
	void onTrackInfoDismissed()
	{
		infoLoaded = false;
	}

	@Override
	void setStreamInfo(String titleText, String statusText, String descriptionText)
	{
		itemName = titleText;
		status = statusText;
		// Only title, status and description come from the stream, so the three tag fields are
		// blanked instead of keeping an earlier track's values.
		artist = album = genre = "";
		description = descriptionText;
		updateTrackInfoDialog();
		infoLoaded = true;
	}
}
