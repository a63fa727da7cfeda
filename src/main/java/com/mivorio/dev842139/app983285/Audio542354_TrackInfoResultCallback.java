/*
 * Completes a track-info lookup for one item: when the async task delivers its metadata, it
 * removes dialog 3, stops the lookup and fills the Audio542354 track-info fields from the metadata
 * and the item. It then refreshes the dialog content, clears the pending request and shows dialog
 * 2.
 */
package com.mivorio.dev842139.app983285;

final class Audio542354_TrackInfoResultCallback implements AsyncInfoTask.Callback<AudioMetadata> {
    final Audio542354 audio;
    final AudioItem item;

    Audio542354_TrackInfoResultCallback(Audio542354 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run(AudioMetadata metadata) {
        audio.removeDialog(3);
        audio.stopTrackInfoLookup();
        audio.trackInfoTitle = item.title;
        // Null tags give empty artist, album and year. Title and description always come from the
        // item.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared on every call so a value from an earlier lookup is not shown with this item.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set before this refresh and before showDialog(2), so the dialog shows
        // this item's values.
        audio.updateTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.clearTrackInfoRequest();
        audio.showDialog(2);
    }
}
