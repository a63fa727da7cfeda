/*
 * Handles a track info lookup with no result: it closes dialog 3, stops and clears the lookup, and
 * fills the info from the item's title and description with the other fields blank.
 */
package com.mivorio.dev842139.app983285;

final class Audio542347_TrackInfoNoResultRunnable implements Runnable
{
	final /* synthetic */ Audio542347 audio;
	final /* synthetic */ AudioItem item;

	Audio542347_TrackInfoNoResultRunnable(Audio542347 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.stopTrackInfoLookup();
		audio.clearTrackInfoRequest();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The dialog text is refreshed before dialog 2 is shown.
		audio.updateTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
