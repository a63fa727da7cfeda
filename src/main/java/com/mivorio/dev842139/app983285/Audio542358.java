/*
 * Connects TrackInfoPage to Audio542358_PlaylistManager and keeps the dialog's six info strings.
 * getTrackInfo gives the base class lastBadHtml and four helpers tied to pendingItem. The helpers
 * and setStreamInfo write infoTitle to infoDescription and then raise trackInfoShown.
 * getTrackInfoTexts returns the strings only while trackInfoShown is true, and
 * onTrackInfoDismissed lowers it.
 */
package com.mivorio.dev842139.app983285;

/**
 * An audio page: lists its tracks through its playlist manager and shows a track's info.
 */
public class Audio542358 extends TrackInfoPage
{
	/**
	 * Written by Audio542358_MetadataListener on a parse or IO error and handed back on the next
	 * lookup.
	 */
	volatile String lastBadHtml;
	String infoTitle, infoArtist, infoAlbum, infoYear, infoStatus, infoDescription;
	boolean trackInfoShown;

	public Audio542358()
	{
		super(Audio542358_PlaylistManager.class, Audio542358_PlaylistManager.getPrefix(), "Audio542358/playlist_11",
				R.string.Audio542358_activity_title, R.layout.audio_list_row_audio542358, R.string.heading_year,
				R.array.Audio542358_track_files, R.array.Audio542358_track_titles, R.array.Audio542358_track_descriptions,
				R.array.Audio542358_track_types);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio542358_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio542358_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	void getTrackInfo()
	{
		getTrackInfo(lastBadHtml, new Audio542358_MetadataListener(this, pendingItem),
				new Audio542358_TrackInfoResultCallback(this, pendingItem),
				new Audio542358_TrackInfoNoResultRunnable(this, pendingItem), new Audio542358_TrackInfoErrorRunnable(this));
	}

	@Override
	String[] getTrackInfoTexts()
	{
		// Order is title, artist, album, year, status, description; null means nothing is showing.
		return trackInfoShown ? new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoStatus, infoDescription} : null;
	}

	@Override
	void onTrackInfoDismissed()
	{
		trackInfoShown = false;
	}

	@Override
	void setStreamInfo(String titleText, String statusText, String descriptionText)
	{
		infoTitle = titleText;
		infoStatus = statusText;
		// Streams carry no artist, album or year, so these are blanked.
		infoArtist = infoAlbum = infoYear = "";
		infoDescription = descriptionText;
		updateTrackInfoDialog();
		trackInfoShown = true;
	}
}
