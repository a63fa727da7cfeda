package com.mivorio.dev842139.app983285;

/*package*/ final class Audio542351_TrackInfoResultCallback
implements AsyncInfoTask.Callback<AudioMetadata> {
    /*package*/ final Audio542351 this$0;
    /*package*/ final AudioItem item;

    /*package*/ Audio542351_TrackInfoResultCallback(Audio542351 audio542351, AudioItem audioItem) {
        this.this$0 = audio542351;
        this.item = audioItem;
    }

    @Override
    public final void run(AudioMetadata trackInfo) {
        // Callback for one item. Dialog 3 is removed first, then the outer fields are filled for
        // this item before showDialog(2).
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoLookup();
        this.this$0.itemName = this.item.title;
        if (trackInfo != null) {
            this.this$0.artist = trackInfo.artist;
            this.this$0.album = trackInfo.album;
            this.this$0.genre = trackInfo.genre;
        }
        else {
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.genre = "";
        }
        this.this$0.extra = "";
        this.this$0.itemPath = this.item.description;
        this.this$0.updateTrackInfoDialog();
        this.this$0.infoLoaded = true;
        this.this$0.clearTrackInfoRequest();
        this.this$0.showDialog(2);
    }
}
