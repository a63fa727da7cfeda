/*
 * Sends metadata found for the item captured at construction to the page's showTrackInfo. A parse
 * or I/O error stores the URL in lastBadHtml, and any other error code is ignored.
 */
package com.mivorio.dev842139.app983285;

final class Audio542347_MetadataListener implements HtmlMetadataTask.ExpandListener
{
	final /* synthetic */ Audio542347 audio;
	final /* synthetic */ AudioItem item;

	Audio542347_MetadataListener(Audio542347 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run(TrackMetadata trackMetadata)
	{
		audio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		if (errorCode == HtmlMetadataTask.ERROR_PARSE || errorCode == HtmlMetadataTask.ERROR_IO)
			audio.lastBadHtml = url;
	}
}
