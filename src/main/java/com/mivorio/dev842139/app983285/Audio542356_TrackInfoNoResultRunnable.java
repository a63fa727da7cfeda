/*
 * Runnable that fills the outer Audio542356's track-info fields from the AudioItem alone, with no
 * looked-up metadata, refreshes the info dialog and then shows dialog 2.
 */
package com.mivorio.dev842139.app983285;

final class Audio542356_TrackInfoNoResultRunnable implements Runnable
{
	final Audio542356 outer;
	final AudioItem item;

   Audio542356_TrackInfoNoResultRunnable(Audio542356 audio, AudioItem item)
   {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      this.outer.removeDialog(3);
      // Unlike the TrackInfo callback, clearTrackInfoRequest runs here before the info fields
      // are filled.
      this.outer.stopTrackInfoLookup();
      this.outer.clearTrackInfoRequest();
      // Only the title and description come from the item; artist, album, year and status are
      // blanked so values from an earlier track are overwritten.
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
      this.outer.infoStatus = "";
      this.outer.infoDescription = this.item.description;
      this.outer.updateTrackInfoDialog();
      // The flag is set after the dialog's contents are updated and before the dialog is shown.
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
