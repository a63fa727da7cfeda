package com.mivorio.dev842139.app983285;

/**
 * Forwards metadata for one item to Audio542354. Only error codes -3 and -1 are kept in
 * lastBadHtml; other codes are ignored.
 */
final class Audio542354_MetadataListener implements HtmlMetadataTask.ExpandListener {
    final Audio542354 audio;
    final AudioItem item;

    Audio542354_MetadataListener(Audio542354 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == HtmlMetadataTask.ERROR_PARSE || errorCode == HtmlMetadataTask.ERROR_IO) {
            audio.lastBadHtml = url;
        }
    }
}
