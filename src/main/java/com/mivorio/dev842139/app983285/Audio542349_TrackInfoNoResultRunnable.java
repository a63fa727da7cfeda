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
    this$0.stopTrackInfoLookup();
    this$0.clearTrackInfoRequest();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoGenre = "";
    this$0.trackInfoComment = "";
    this$0.trackInfoLocation = val$item.description;
    this$0.updateTrackInfoDialog();
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
  }
}
