/*
 * No-result path: it stops the lookup and clears the request before writing any field. It then
 * takes title and description from the item, blanks artist, album, genre and status, sets
 * trackInfoReady and shows dialog 2.
 */
package com.mivorio.dev842139.app983285;

final class Audio542349_TrackInfoNoResultRunnable
  implements Runnable
{
  final Audio542349 audio;
  final AudioItem item;

  Audio542349_TrackInfoNoResultRunnable(Audio542349 activity, AudioItem item)
  {
    audio = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.stopTrackInfoLookup();
    audio.clearTrackInfoRequest();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoGenre = "";
    audio.trackInfoStatus = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoDialog();
    audio.trackInfoReady = true;
    audio.showDialog(2);
  }
}
