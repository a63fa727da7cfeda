package com.mivorio.dev842139.app983285;

/**
 * Fallback with no lookup result: only title and description come from the item. Unlike the callback, the
 * request is cleared before the fields are filled.
 */
final class Audio542381_TrackInfoNoResultRunnable implements Runnable
{
	final Audio542381 owner;

	final AudioItem item;
	
	Audio542381_TrackInfoNoResultRunnable(Audio542381 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoStatus = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDialog();
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
