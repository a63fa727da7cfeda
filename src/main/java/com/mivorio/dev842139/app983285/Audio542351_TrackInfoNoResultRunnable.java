package com.mivorio.dev842139.app983285;

/*package*/ final class Audio542351_TrackInfoNoResultRunnable
implements Runnable {
    /*package*/ final Audio542351 audio;
    /*package*/ final AudioItem item;

    /*package*/ Audio542351_TrackInfoNoResultRunnable(Audio542351 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same end state as the track-info callback given null info, but clearTrackInfoRequest
        // runs before the fields are set instead of after.
        this.audio.removeDialog(3);
        this.audio.stopTrackInfoLookup();
        this.audio.clearTrackInfoRequest();
        this.audio.itemName = this.item.title;
        this.audio.artist = "";
        this.audio.album = "";
        this.audio.genre = "";
        this.audio.status = "";
        this.audio.description = this.item.description;
        this.audio.updateTrackInfoDialog();
        this.audio.infoLoaded = true;
        this.audio.showDialog(2);
    }
}
