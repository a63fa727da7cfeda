/*
 * Relays an HTML metadata lookup for one AudioItem to Audio542349: results go to showTrackInfo,
 * parse or I/O errors store the URL in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev842139.app983285;

final class Audio542349_MetadataListener
  implements HtmlMetadataTask.ExpandListener
{
  final Audio542349 audio;
  final AudioItem item;

  Audio542349_MetadataListener(Audio542349 activity, AudioItem item)
  {
    audio = activity;
    this.item = item;
  }

  @Override
  public final void run(TrackMetadata result)
  {
    audio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int code)
  {
    if ((code == HtmlMetadataTask.ERROR_PARSE) || (code == HtmlMetadataTask.ERROR_IO))
      audio.lastBadHtml = url;
  }
}
