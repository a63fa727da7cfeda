package com.mivorio.dev842139.app983285;

/*package*/ final class Audio542351_TrackInfoNoResultRunnable
implements Runnable {
    /*package*/ final Audio542351 this$0;
    /*package*/ final AudioItem item;

    /*package*/ Audio542351_TrackInfoNoResultRunnable(Audio542351 audio542351, AudioItem audioItem) {
        this.this$0 = audio542351;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same end state as the track-info callback given null info, but clearTrackInfoRequest
        // runs before the fields are set instead of after.
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoLookup();
        this.this$0.clearTrackInfoRequest();
        this.this$0.itemName = this.item.title;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.genre = "";
        this.this$0.extra = "";
        this.this$0.itemPath = this.item.description;
        this.this$0.updateTrackInfoDialog();
        this.this$0.infoLoaded = true;
        this.this$0.showDialog(2);
    }
}
