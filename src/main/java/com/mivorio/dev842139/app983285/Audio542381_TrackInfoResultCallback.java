package com.mivorio.dev842139.app983285;

/**
 * Fills the track-info fields once the lookup returns. A null result leaves artist, album and
 * genre empty, while title and description always come from the item.
 */
final class Audio542381_TrackInfoResultCallback implements AsyncInfoTask.Callback<AudioMetadata>
{
	final Audio542381 owner;
	
	final AudioItem item;
	
	Audio542381_TrackInfoResultCallback(Audio542381 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void run(AudioMetadata trackInfo) {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoGenre = trackInfo.genre;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		owner.trackInfoStatus = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDialog();
		// Set after the dialog fields are updated and before the dialog is shown, so it never
		// reflects stale fields.
		owner.trackInfoReady = true;
		owner.clearTrackInfoRequest();
		owner.showDialog(2);
	}
}
