/*
 * Passes the results of an HtmlMetadataTask to an Audio542351 for one AudioItem. A result goes to
 * showTrackInfo, a parse or I/O error stores the failing URL in lastBadHtml, and other error codes
 * are ignored.
 */
package com.mivorio.dev842139.app983285;

/*package*/ final class Audio542351_MetadataListener
implements HtmlMetadataTask.ExpandListener {
    /*package*/ final Audio542351 audio;
    /*package*/ final AudioItem item;

    /*package*/ Audio542351_MetadataListener(Audio542351 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run(TrackMetadata trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == HtmlMetadataTask.ERROR_PARSE || code == HtmlMetadataTask.ERROR_IO) {
            this.audio.lastBadHtml = url;
        }
    }
}
