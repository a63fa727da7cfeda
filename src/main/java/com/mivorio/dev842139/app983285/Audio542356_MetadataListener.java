package com.mivorio.dev842139.app983285;

final class Audio542356_MetadataListener implements HtmlMetadataTask.ExpandListener
{
	final Audio542356 outer;
	final AudioItem item;

   Audio542356_MetadataListener(Audio542356 paramAudio542356, AudioItem paramAudioItem)
   {
      this.outer = paramAudio542356;
      this.item = paramAudioItem;
   }

   @Override
   public final void run(TrackMetadata paramTrackMetadata)
   {
      this.outer.showTrackInfo(this.item, paramTrackMetadata);
   }

   @Override
   public final void onError(String paramString, int paramInt)
   {
      // Only codes -3 and -1 record the message for the outer activity. All other error codes are
      // ignored.
      if ((paramInt == -3) || (paramInt == -1))
         this.outer.metadataError = paramString;
   }
}
