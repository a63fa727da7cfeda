/*
 * Forwards HTML metadata results to the activity: a successful run shows track info for the stored
 * item, and a parse or I/O error records the failing URL in lastBadHtml; other error codes are
 * ignored.
 */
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
    public final void onError(final String url, final int code) {
        if (code == HtmlMetadataTask.ERROR_PARSE || code == HtmlMetadataTask.ERROR_IO) activity.lastBadHtml = url;
    }
}
