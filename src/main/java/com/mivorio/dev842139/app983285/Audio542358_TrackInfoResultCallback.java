/*
 * Receives the AsyncInfoTask metadata result for one AudioItem and moves Audio542358 from dialog 3
 * to dialog 2. It stops the lookup and fills the info fields from the item and the metadata, using
 * empty strings when the result is null. It then refreshes the dialog, clears the request and
 * shows the dialog.
 */
package com.mivorio.dev842139.app983285;

final class Audio542358_TrackInfoResultCallback implements AsyncInfoTask.Callback<AudioMetadata>
{
  final Audio542358 audio;
  final AudioItem item;

  Audio542358_TrackInfoResultCallback(Audio542358 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run(AudioMetadata info)
  {
    this.audio.removeDialog(3);
    this.audio.stopTrackInfoLookup();
    this.audio.infoTitle = this.item.title;
    if (info != null)
    {
      this.audio.infoArtist = info.artist;
      this.audio.infoAlbum = info.album;
      this.audio.infoYear = info.year;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoYear = "";
    }
    this.audio.infoStatus = "";
    this.audio.infoDescription = this.item.description;
    this.audio.updateTrackInfoDialog();
    this.audio.trackInfoShown = true;
    this.audio.clearTrackInfoRequest();
    this.audio.showDialog(2);
  }
}
