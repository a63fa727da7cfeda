package com.mivorio.dev842139.app983285;

final class Audio542358_TrackInfoNoResultRunnable implements Runnable
{
  final Audio542358 audio;
  final AudioItem item;

  Audio542358_TrackInfoNoResultRunnable(Audio542358 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This gives the same fields as a null result in Audio542358_TrackInfoResultCallback, except
    // that clearTrackInfoRequest runs before the fields are set.
    this.audio.removeDialog(3);
    this.audio.stopTrackInfoLookup();
    this.audio.clearTrackInfoRequest();
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoYear = "";
    this.audio.infoStatus = "";
    this.audio.infoDescription = this.item.description;
    this.audio.updateTrackInfoDialog();
    this.audio.trackInfoShown = true;
    this.audio.showDialog(2);
  }
}
