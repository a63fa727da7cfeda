/*
 * Binds one AudioItem to a metadata expansion: a result goes to showTrackInfo with that item, and
 * a parse or IO failure stores the URL in lastBadHtml for the page's next lookup.
 */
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
      if ((code == HtmlMetadataTask.ERROR_PARSE) || (code == HtmlMetadataTask.ERROR_IO))
         this.outer.lastBadHtml = url;
   }
}
