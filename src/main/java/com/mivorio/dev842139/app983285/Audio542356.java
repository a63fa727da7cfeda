/*
 * Ties the shared TrackInfoPage to Audio542356_PlaylistManager and holds the six strings of the
 * track info dialog. getTrackInfo passes the base class lastBadHtml and four helpers bound to
 * pendingItem. Those helpers and setStreamInfo fill infoTitle through infoDescription and then set
 * showingTrackInfo. getTrackInfoTexts hands the strings out only while that flag is set, and
 * onTrackInfoDismissed clears it.
 */
package com.mivorio.dev842139.app983285;

/**
 * An audio page: lists its tracks through its playlist manager and shows a track's info.
 */
public class Audio542356 extends TrackInfoPage
{
	volatile String lastBadHtml;
	String infoTitle, infoArtist, infoAlbum, infoYear, infoStatus, infoDescription;
	boolean showingTrackInfo;

	public Audio542356()
	{
		super(Audio542356_PlaylistManager.class, Audio542356_PlaylistManager.getPrefix(), "Audio542356/playlist_10",
				R.string.Audio542356_activity_title, R.layout.audio_list_row_audio542356, R.string.heading_year,
				R.array.Audio542356_track_files, R.array.Audio542356_track_titles, R.array.Audio542356_track_descriptions,
				R.array.Audio542356_track_types);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio542356_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio542356_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	void getTrackInfo()
	{
		getTrackInfo(lastBadHtml, new Audio542356_MetadataListener(this, pendingItem),
				new Audio542356_TrackInfoResultCallback(this, pendingItem),
				new Audio542356_TrackInfoNoResultRunnable(this, pendingItem), new Audio542356_TrackInfoErrorRunnable(this));
	}

	@Override
	String[] getTrackInfoTexts()
	{
		// Order is title, artist, album, year, status, description; null tells the caller that no
		// info is showing.
		return showingTrackInfo ? new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoStatus, infoDescription} : null;
	}

	@Override
	void onTrackInfoDismissed()
	{
		showingTrackInfo = false;
	}

	@Override
	void setStreamInfo(String titleText, String statusText, String descriptionText)
	{
		infoTitle = titleText;
		infoStatus = statusText;
		// A stream has no artist, album or year, so any values left from an earlier track are
		// blanked.
		infoArtist = infoAlbum = infoYear = "";
		infoDescription = descriptionText;
		updateTrackInfoDialog();
		showingTrackInfo = true;
	}
}
