package com.mivorio.dev842139.app983285;

final class Audio542356_MetadataListener implements HtmlMetadataTask.ExpandListener
{
	final Audio542356 outer;
	final AudioItem item;

   Audio542356_MetadataListener(Audio542356 audio, AudioItem item)
   {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void run(TrackMetadata metadata)
   {
      this.outer.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String url, int code)
   {
      // Only codes -3 and -1 record the message for the outer activity. All other error codes are
      // ignored.
      if ((code == -3) || (code == -1))
         this.outer.metadataError = url;
   }
}
