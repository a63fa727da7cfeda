/*
 * Callback for an AsyncInfoTask that returns AudioMetadata: fills the outer Audio542356's info
 * fields from that metadata and from the AudioItem, refreshes the track-info dialog, clears the
 * pending request and shows dialog 2.
 */
package com.mivorio.dev842139.app983285;

final class Audio542356_TrackInfoResultCallback implements AsyncInfoTask.Callback<AudioMetadata>
{
	final Audio542356 outer;
	final AudioItem item;

   Audio542356_TrackInfoResultCallback(Audio542356 audio, AudioItem item)
   {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void run(AudioMetadata metadata)
   {
      // Dialog 3 is removed and the lookup stopped before any info field is written.
      this.outer.removeDialog(3);
      this.outer.stopTrackInfoLookup();
      this.outer.infoTitle = this.item.title;
      // A null AudioMetadata leaves artist, album and year blank. Title and description always come
      // from the item.
      if (metadata != null)
      {
         this.outer.infoArtist = metadata.artist;
         this.outer.infoAlbum = metadata.album;
         this.outer.infoYear = metadata.year;
      }
      else
      {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoYear = "";
      }
      // The status is always cleared.
      this.outer.infoStatus = "";
      this.outer.infoDescription = this.item.description;
      this.outer.updateTrackInfoDialog();
      this.outer.showingTrackInfo = true;
      // Here the request is cleared only after every field and showingTrackInfo are set, just
      // before the dialog is shown.
      this.outer.clearTrackInfoRequest();
      this.outer.showDialog(2);
   }
}
