package com.mivorio.dev842139.app983285;

final class TrackInfoNoResultRunnable implements Runnable {
    final Audio542348 activity;
    final AudioItem item;

    TrackInfoNoResultRunnable(final Audio542348 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same reset as the result callback, and the request is likewise cleared after
        // the fields are set and infoReady is true.
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        activity.title = item.title;
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.status = "";
        activity.description = item.description;
        activity.updateTrackInfoDialog();
        activity.infoReady = true;
        activity.clearTrackInfoRequest();
        activity.showDialog(2);
    }
}
