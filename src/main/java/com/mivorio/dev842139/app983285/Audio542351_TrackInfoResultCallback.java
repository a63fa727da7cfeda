/*
 * Receives the AudioMetadata for the captured item and writes it, together with the item's title
 * and description, into the page's fields. It then marks the info as loaded and opens dialog 2.
 */
package com.mivorio.dev842139.app983285;

/*package*/ final class Audio542351_TrackInfoResultCallback
implements AsyncInfoTask.Callback<AudioMetadata> {
    /*package*/ final Audio542351 audio;
    /*package*/ final AudioItem item;

    /*package*/ Audio542351_TrackInfoResultCallback(Audio542351 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run(AudioMetadata trackInfo) {
        // Callback for one item. Dialog 3 is removed first, then the outer fields are filled for
        // this item before showDialog(2).
        this.audio.removeDialog(3);
        this.audio.stopTrackInfoLookup();
        this.audio.itemName = this.item.title;
        // Null metadata yields empty artist, album and genre, so a previous track's values never
        // stay visible.
        if (trackInfo != null) {
            this.audio.artist = trackInfo.artist;
            this.audio.album = trackInfo.album;
            this.audio.genre = trackInfo.genre;
        }
        else {
            this.audio.artist = "";
            this.audio.album = "";
            this.audio.genre = "";
        }
        // Status is blanked on every call, since this path never has stream text.
        this.audio.status = "";
        this.audio.description = this.item.description;
        this.audio.updateTrackInfoDialog();
        this.audio.infoLoaded = true;
        // The request is cleared after infoLoaded is set, whereas the no-result runnable clears it
        // before writing any field.
        this.audio.clearTrackInfoRequest();
        this.audio.showDialog(2);
    }
}
