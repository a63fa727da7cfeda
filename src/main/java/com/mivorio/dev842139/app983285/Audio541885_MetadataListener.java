/*
 * Hands loaded metadata for the captured item to the page's showTrackInfo. On ERROR_PARSE or
 * ERROR_IO it records the URL in lastBadHtml and ignores any other error code.
 */
package com.mivorio.dev842139.app983285;

final class Audio541885_MetadataListener implements HtmlMetadataTask.ExpandListener {
	final Audio541885 audio;
	final AudioItem item;

	Audio541885_MetadataListener(Audio541885 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run(TrackMetadata result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		if ((errorCode == HtmlMetadataTask.ERROR_PARSE) || (errorCode == HtmlMetadataTask.ERROR_IO))
			audio.lastBadHtml = url;
	}
}
