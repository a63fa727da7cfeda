/*
 * Handles a lookup that found nothing. It stops the lookup and clears the request before any field
 * is written, then fills title and description from the item, blanks artist, album, year and
 * shoutcast, and opens dialog 2.
 */
package com.mivorio.dev842139.app983285;

final class Audio541886_TrackInfoNoResultRunnable implements Runnable {
    Audio541886_TrackInfoNoResultRunnable(Audio541886 activity, AudioItem audioItem) {
        outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTrackInfoLookup();
        outer.clearTrackInfoRequest();
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.updateTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    AudioItem item;
    Audio541886 outer;
}
