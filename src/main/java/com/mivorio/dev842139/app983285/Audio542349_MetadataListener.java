package com.mivorio.dev842139.app983285;

/**
 * Listener tied to one AudioItem; the result is passed back together with that item.
 */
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
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 update progressMessage; other codes are ignored.
    if ((code == -3) || (code == -1))
      audio.progressMessage = message;
  }
}
