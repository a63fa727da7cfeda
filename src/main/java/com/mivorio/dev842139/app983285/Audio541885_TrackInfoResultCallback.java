/*
 * Runs when a track-info lookup finishes: it dismisses dialog 3, ends the lookup and fills the
 * activity's track-info fields, blanking artist, album and year on a null result. It then shows
 * dialog 2.
 */
package com.mivorio.dev842139.app983285;

final class Audio541885_TrackInfoResultCallback implements AsyncInfoTask.Callback<AudioMetadata> {
	final Audio541885 audio;
	final AudioItem item;

	Audio541885_TrackInfoResultCallback(Audio541885 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run(AudioMetadata result) {
		audio.removeDialog(3);
		audio.stopTrackInfoLookup();
		audio.trackInfoTitle = item.title;
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The fields must all be set before this call so the dialog shows the new values.
		audio.updateTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.clearTrackInfoRequest();
		audio.showDialog(2);
	}
}
