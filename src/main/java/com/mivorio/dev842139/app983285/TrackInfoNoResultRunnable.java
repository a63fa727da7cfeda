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
        // This is the same reset as the result callback. Here, though, the panel is updated before
        // the fields are set and before infoReady is true.
        activity.removeDialog(3);
        Audio542348.resetPlayer(activity);
        Audio542348.updateTrackInfoPanel(activity);
        activity.title = item.title;
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.notes = "";
        activity.description = item.description;
        Audio542348.refreshTrackView(activity);
        activity.infoReady = true;
        activity.showDialog(2);
    }
}
