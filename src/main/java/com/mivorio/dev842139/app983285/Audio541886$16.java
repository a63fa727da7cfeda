package com.mivorio.dev842139.app983285;

final class Audio541886$16 implements HtmlMetadataTask.ExpandListener {
    Audio541886$16(Audio541886 activity, AudioItem audioItem) {
        outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata foundInfo) {
        Audio541886.access$3300(outer, this.item, foundInfo);
    }

    @Override
    public final void onStatusChanged(String url, int statusCode) {
        // Only status codes -3 and -1 record the URL in lastBadUrl. Every other code is ignored.
        if (statusCode != -3 && statusCode != -1) {
            return;
        }
        outer.lastBadUrl = url;
    }

    AudioItem item;
    Audio541886 outer;
}
