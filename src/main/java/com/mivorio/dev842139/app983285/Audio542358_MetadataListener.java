/*
 * Routes one item's expanded metadata to showTrackInfo. The URL is kept in lastBadHtml only on
 * ERROR_PARSE or ERROR_IO, and the page's next getTrackInfo passes it on.
 */
package com.mivorio.dev842139.app983285;

final class Audio542358_MetadataListener implements HtmlMetadataTask.ExpandListener
{
  final Audio542358 audio;
  final AudioItem item;

  Audio542358_MetadataListener(Audio542358 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run(TrackMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    if ((code == HtmlMetadataTask.ERROR_PARSE) || (code == HtmlMetadataTask.ERROR_IO))
      this.audio.lastBadHtml = url;
  }
}
