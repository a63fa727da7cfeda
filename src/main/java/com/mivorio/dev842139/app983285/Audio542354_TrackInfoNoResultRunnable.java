package com.mivorio.dev842139.app983285;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are cleared so values from
 * an earlier track do not remain.
 */
final class Audio542354_TrackInfoNoResultRunnable implements Runnable {
    final Audio542354 audio;
    final AudioItem item;

    Audio542354_TrackInfoNoResultRunnable(Audio542354 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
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
