/*
 * Handles a lookup that returns no metadata: it stops the lookup and clears the request before
 * filling any fields. It then sets infoReady and shows dialog 2, like TrackInfoLoadedCallback with
 * a null result.
 */
package com.mivorio.dev842139.app983285;

final class TrackInfoLoadedRunnable
  implements Runnable
{
  final Audio542353 audio;
  final AudioItem item;

  TrackInfoLoadedRunnable(Audio542353 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.stopTrackInfoLookup();
    this.audio.clearTrackInfoRequest();
    this.audio.itemTitle = this.item.title;
    // Metadata is cleared to empty strings; itemTitle and itemDescription still come from the item.
    this.audio.title = "";
    this.audio.artist = "";
    this.audio.album = "";
    this.audio.status = "";
    this.audio.itemDescription = this.item.description;
    this.audio.updateTrackInfoDialog();
    this.audio.infoReady = true;
    this.audio.showDialog(2);
  }
}
