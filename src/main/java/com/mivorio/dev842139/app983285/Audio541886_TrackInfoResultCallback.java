/*
 * Fills an Audio541886 activity's track-info fields when a metadata lookup completes, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev842139.app983285;

final class Audio541886_TrackInfoResultCallback implements AsyncInfoTask.Callback<AudioMetadata> {
    Audio541886_TrackInfoResultCallback(Audio541886 activity, AudioItem audioItem) {
        outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run(AudioMetadata trackInfo) {
        outer.removeDialog(3);
        outer.stopTrackInfoLookup();
        outer.trackInfoTitle = this.item.title;
        // The title and description always come from the item. A null result blanks the artist,
        // album and year.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        // The fields are set first so the dialog update reads the new values before the dialog is
        // shown.
        outer.updateTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.clearTrackInfoRequest();
        outer.showDialog(2);
    }

    AudioItem item;
    Audio541886 outer;
}
