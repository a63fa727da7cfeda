/*
 * Forwards metadata loaded for the captured item to the page. On a parse or I/O error it stores
 * the failing URL in the page's lastBadHtml; any other error code leaves the stored URL unchanged.
 */
package com.mivorio.dev842139.app983285;

/**
 * Passes loaded metadata to the activity for the captured item.
 */
final class Audio541873_MetadataListener implements HtmlMetadataTask.ExpandListener
{
    final Audio541873 audio;
    final AudioItem item;

    Audio541873_MetadataListener(Audio541873 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run(TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        if (errorCode == HtmlMetadataTask.ERROR_PARSE || errorCode == HtmlMetadataTask.ERROR_IO)
            audio.lastBadHtml = url;
    }
}
