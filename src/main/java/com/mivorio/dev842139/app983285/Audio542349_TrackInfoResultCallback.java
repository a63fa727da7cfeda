package com.mivorio.dev842139.app983285;

final class Audio542349_TrackInfoResultCallback
  implements AsyncInfoTask.Callback<AudioMetadata>
{
  final Audio542349 audio;
  final AudioItem item;

  Audio542349_TrackInfoResultCallback(Audio542349 activity, AudioItem item)
  {
    audio = activity;
    this.item = item;
  }

  /**
   * Dialog 3 is removed before dialog 2 is shown with the collected fields.
   */
  @Override
  public final void run(AudioMetadata info)
  {
    audio.removeDialog(3);
    audio.stopTrackInfoLookup();
    audio.trackInfoTitle = item.title;
    // A null info still shows the dialog, with empty artist, album and genre.
    if (info != null)
    {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoGenre = info.genre;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoGenre = "";
    }
    // The status is always cleared; no source for it is used here.
    audio.trackInfoStatus = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoDialog();
    // The ready flag is set before clearTrackInfoRequest runs, unlike in
    // Audio542349_TrackInfoNoResultRunnable.
    audio.trackInfoReady = true;
    audio.clearTrackInfoRequest();
    audio.showDialog(2);
  }
}
