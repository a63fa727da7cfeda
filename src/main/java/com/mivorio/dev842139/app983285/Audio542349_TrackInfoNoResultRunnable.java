package com.mivorio.dev842139.app983285;

final class Audio542349_TrackInfoNoResultRunnable
  implements Runnable
{
  final Audio542349 this$0;
  final AudioItem val$item;

  Audio542349_TrackInfoNoResultRunnable(Audio542349 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio542349.access$5300(this$0);
    Audio542349.access$5500(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoGenre = "";
    this$0.trackInfoComment = "";
    this$0.trackInfoLocation = val$item.description;
    Audio542349.access$5100(this$0);
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
  }
}
