package com.mivorio.dev842139.app983285;

/**
 * Listener tied to one AudioItem; the result is passed back together with that item.
 */
final class Audio542349_MetadataListener
  implements HtmlMetadataTask.ExpandListener
{
  final Audio542349 this$0;
  final AudioItem val$item;

  Audio542349_MetadataListener(Audio542349 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void run(TrackMetadata result)
  {
    this$0.showTrackInfo(val$item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 update progressMessage; other codes are ignored.
    if ((code == -3) || (code == -1))
      this$0.progressMessage = message;
  }
}
