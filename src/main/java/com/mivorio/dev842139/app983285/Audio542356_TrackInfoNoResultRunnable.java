package com.mivorio.dev842139.app983285;

final class Audio542356_TrackInfoNoResultRunnable implements Runnable
{
	final Audio542356 outer;
	final AudioItem item;

   Audio542356_TrackInfoNoResultRunnable(Audio542356 paramAudio542356, AudioItem paramAudioItem)
   {
      this.outer = paramAudio542356;
      this.item = paramAudioItem;
   }

   @Override
   public final void run()
   {
      this.outer.removeDialog(3);
      // Unlike the TrackInfo callback, access$5500 runs here before the info fields are filled.
      Audio542356.access$5300(this.outer);
      Audio542356.access$5500(this.outer);
      this.outer.infoTitle = this.item.title;
      // No track info is available here, so these fields are blank.
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      Audio542356.access$5100(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
