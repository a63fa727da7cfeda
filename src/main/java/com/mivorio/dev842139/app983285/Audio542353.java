/*
 * Configures TrackInfoPage with this page's playlist manager, playlist path, row layout, title
 * heading and track arrays, and keeps the six texts its track-info dialog shows. getTrackInfo
 * passes the base lookup four helpers made from this page and pendingItem. Whatever fills the
 * fields then sets infoReady, which getTrackInfoTexts needs before it returns texts and which
 * onTrackInfoDismissed clears.
 */
package com.mivorio.dev842139.app983285;

/**
 * An audio page: lists its tracks through its playlist manager and shows a track's info.
 */
public class Audio542353 extends TrackInfoPage
{
	/**
	 * It is the first argument of each lookup and is volatile, so a write made on any thread is
	 * seen here.
	 */
	volatile String lastBadHtml;
	String itemTitle, title, artist, album, status, itemDescription;
	boolean infoReady;

	public Audio542353()
	{
		super(Audio542353_PlaylistManager.class, Audio542353_PlaylistManager.getPrefix(), "Audio542353/playlist_8",
				R.string.Audio542353_activity_title, R.layout.audio_list_row_audio542353, R.string.heading_title,
				R.array.Audio542353_track_files, R.array.Audio542353_track_titles, R.array.Audio542353_track_descriptions,
				R.array.Audio542353_track_types);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio542353_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio542353_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	void getTrackInfo()
	{
		// The four helpers are given this page and the current pendingItem, so each lookup stays
		// tied to the item selected when it started.
		getTrackInfo(lastBadHtml, new TrackSelectionCallback(this, pendingItem), new TrackInfoLoadedCallback(this, pendingItem),
				new TrackInfoLoadedRunnable(this, pendingItem), new TrackInfoErrorRunnable(this));
	}

	@Override
	String[] getTrackInfoTexts()
	{
		// title is the file's own title tag.
		return infoReady ? new String[] {itemTitle, artist, album, title, status, itemDescription} : null;
	}

	@Override
	void onTrackInfoDismissed()
	{
		infoReady = false;
	}

	@Override
	void setStreamInfo(String titleText, String statusText, String descriptionText)
	{
		itemTitle = titleText;
		status = statusText;
		// The stream supplies itemTitle, status and itemDescription; artist, album and the
		// separate title field are blanked so no earlier track's values remain.
		artist = album = title = "";
		itemDescription = descriptionText;
		updateTrackInfoDialog();
		infoReady = true;
	}
}
