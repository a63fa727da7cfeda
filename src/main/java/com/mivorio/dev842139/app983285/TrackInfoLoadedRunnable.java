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
    Audio542353.access$5300(this.audio);
    Audio542353.access$5500(this.audio);
    this.audio.url = this.item.title;
    // Metadata is cleared to empty strings, while url and imageUrl still come from the item.
    this.audio.title = "";
    this.audio.artist = "";
    this.audio.album = "";
    this.audio.description = "";
    this.audio.imageUrl = this.item.description;
    Audio542353.access$5100(this.audio);
    // infoReady is set after all fields are assigned.
    this.audio.infoReady = true;
    this.audio.showDialog(2);
  }
}
