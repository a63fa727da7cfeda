package com.mivorio.dev842139.app983285;

final class MetadataListener implements HtmlMetadataTask.ExpandListener {
    final Audio542348 activity;
    final AudioItem item;

    MetadataListener(final Audio542348 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run(final TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String s, final int things) {
        // Only status codes -3 and -1 store the message as the error text; all other codes are
        // ignored.
        if (things == -3 || things == -1) activity.errorText = s;
    }
}
