/*
 * Receives an AudioMetadata lookup result and fills the activity's track info from the item's
 * title and description and the result's artist, album and year. It then clears the request and
 * shows dialog 2.
 */
package com.mivorio.dev842139.app983285;

final class Audio542347_TrackInfoResultCallback implements AsyncInfoTask.Callback<AudioMetadata>
{
	final /* synthetic */ Audio542347 audio;
	final /* synthetic */ AudioItem item;

	Audio542347_TrackInfoResultCallback(Audio542347 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run(AudioMetadata trackInfo)
	{
		audio.removeDialog(3);
		audio.stopTrackInfoLookup();
		audio.trackInfoTitle = item.title;
		// A null result is treated like no match, leaving artist, album and year empty.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.clearTrackInfoRequest();
		audio.showDialog(2);
	}
}
