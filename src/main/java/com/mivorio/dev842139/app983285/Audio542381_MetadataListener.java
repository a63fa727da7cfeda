/*
 * Receives the result of an HtmlMetadataTask for one item: metadata goes to the owner's
 * showTrackInfo, while parse or I/O errors store the failing URL in lastBadHtml.
 */
package com.mivorio.dev842139.app983285;

final class Audio542381_MetadataListener implements HtmlMetadataTask.ExpandListener
{
	Audio542381_MetadataListener(Audio542381 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	final Audio542381 owner;
	final AudioItem item;

	@Override
	public final void run(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		if ((code == HtmlMetadataTask.ERROR_PARSE) || (code == HtmlMetadataTask.ERROR_IO)) {
			owner.lastBadHtml = url;
		}
	}
}
