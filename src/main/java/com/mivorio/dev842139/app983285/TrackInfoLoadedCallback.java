/*
 * Handles the result of an AsyncInfoTask for one AudioItem. It removes dialog 3 and fills the
 * Audio542353's title, artist and album from the metadata, or with empty strings when the result
 * is null. It then copies the item's title and description, refreshes the dialog and shows dialog
 * 2.
 */
package com.mivorio.dev842139.app983285;

final class TrackInfoLoadedCallback
  implements AsyncInfoTask.Callback<AudioMetadata>
{
  final Audio542353 audio;
  final AudioItem item;

  TrackInfoLoadedCallback(Audio542353 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run(AudioMetadata trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.stopTrackInfoLookup();
    this.audio.itemTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.title = trackInfo.title;
      this.audio.artist = trackInfo.artist;
      this.audio.album = trackInfo.album;
    }
    else
    {
      this.audio.title = "";
      this.audio.artist = "";
      this.audio.album = "";
    }
    this.audio.status = "";
    this.audio.itemDescription = this.item.description;
    this.audio.updateTrackInfoDialog();
    // infoReady is set after the dialog text is refreshed and before the request is cleared and
    // dialog 2 is shown.
    this.audio.infoReady = true;
    this.audio.clearTrackInfoRequest();
    this.audio.showDialog(2);
  }
}
