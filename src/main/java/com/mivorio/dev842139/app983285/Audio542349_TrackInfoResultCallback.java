package com.mivorio.dev842139.app983285;

final class Audio542349_TrackInfoResultCallback
  implements AsyncInfoTask.Callback<AudioMetadata>
{
  final Audio542349 this$0;
  final AudioItem val$item;

  Audio542349_TrackInfoResultCallback(Audio542349 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  /**
   * Dialog 3 is removed before dialog 2 is shown with the collected fields.
   */
  @Override
  public final void run(AudioMetadata info)
  {
    this$0.removeDialog(3);
    this$0.stopTrackInfoLookup();
    this$0.trackInfoTitle = val$item.title;
    // A null info still shows the dialog, with empty artist, album and genre.
    if (info != null)
    {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoGenre = info.genre;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoGenre = "";
    }
    // The comment is always cleared; no source for it is used here.
    this$0.trackInfoComment = "";
    this$0.trackInfoLocation = val$item.description;
    this$0.updateTrackInfoDialog();
    // The ready flag is set before clearTrackInfoRequest runs, unlike in
    // Audio542349_TrackInfoNoResultRunnable.
    this$0.trackInfoReady = true;
    this$0.clearTrackInfoRequest();
    this$0.showDialog(2);
  }
}
