/*
 * Relays metadata for the item captured at construction to the page. It stores the URL in the
 * page's lastBadUrl only for ERROR_PARSE or ERROR_IO; for other codes the early return keeps the
 * previous URL.
 */
package com.mivorio.dev842139.app983285;

final class Audio541886_MetadataListener implements HtmlMetadataTask.ExpandListener {
    Audio541886_MetadataListener(Audio541886 activity, AudioItem audioItem) {
        outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run(TrackMetadata foundInfo) {
        outer.showTrackInfo(this.item, foundInfo);
    }

    @Override
    public final void onError(String url, int statusCode) {
        if (statusCode != HtmlMetadataTask.ERROR_PARSE && statusCode != HtmlMetadataTask.ERROR_IO) {
            return;
        }
        outer.lastBadUrl = url;
    }

    AudioItem item;
    Audio541886 outer;
}
