/*
 * Applies the result of an asynchronous track-info lookup to the activity: it dismisses dialog 3,
 * stops the lookup, fills the info fields, refreshes the dialog, clears the request and then shows
 * dialog 2.
 */
package com.mivorio.dev842139.app983285;

final class TrackInfoResultCallback implements AsyncInfoTask.Callback<AudioMetadata> {
    final Audio542348 activity;
    final AudioItem item;

    TrackInfoResultCallback(final Audio542348 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run(final AudioMetadata trackInfo) {
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        activity.title = item.title;
        // A null result keeps the item's title and description but blanks artist, album and genre,
        // so values from an earlier lookup are not shown.
        if (trackInfo != null) {
            activity.artist = trackInfo.artist;
            activity.album = trackInfo.album;
            activity.genre = trackInfo.genre;
        } else {
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
        }
        activity.status = "";
        activity.description = item.description;
        activity.updateTrackInfoDialog();
        // infoReady is set before the request is cleared.
        activity.infoReady = true;
        activity.clearTrackInfoRequest();
        activity.showDialog(2);
    }
}
