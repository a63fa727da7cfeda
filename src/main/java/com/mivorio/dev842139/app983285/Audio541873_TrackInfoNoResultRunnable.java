/*
 * Handles a lookup that yields nothing. It stops the lookup and clears the request first, then
 * shows dialog 2 with the item's title and description and an empty artist, album, year and
 * shoutcast.
 */
package com.mivorio.dev842139.app983285;

final class Audio541873_TrackInfoNoResultRunnable implements Runnable
{
    final Audio541873 audio;
    final AudioItem item;

    Audio541873_TrackInfoNoResultRunnable(Audio541873 audio, AudioItem item)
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
        audio.updateTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
