package com.mivorio.dev842139.app983285;

final class Audio541886$18 implements Runnable {
    Audio541886$18(Audio541886 activity, AudioItem audioItem) {
        outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTrackInfoLookup();
        outer.clearTrackInfoRequest();
        Audio541886 titleTarget = outer;
        titleTarget.trackInfoTitle = this.item.title;
        titleTarget.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        Audio541886 descriptionTarget = outer;
        descriptionTarget.trackInfoShoutcast = "";
        descriptionTarget.trackInfoDescription = this.item.description;
        outer.updateTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    AudioItem item;
    Audio541886 outer;
}
