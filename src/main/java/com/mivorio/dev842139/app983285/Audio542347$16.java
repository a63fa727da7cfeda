package com.mivorio.dev842139.app983285;

final class Audio542347$16 implements HtmlMetadataTask.ExpandListener
{
	final /* synthetic */ Audio542347 audio;
	final /* synthetic */ AudioItem item;

	Audio542347$16(Audio542347 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onComplete(TrackMetadata trackMetadata)
	{
		Audio542347.access$3300(audio, item, trackMetadata);
	}

	@Override
	public final void onFailure(String url, int httpStatus)
	{
		// Only statuses -3 and -1 record the URL; any other failure leaves lastBadUrl unchanged.
		if (httpStatus == -3 || httpStatus == -1)
			audio.lastBadUrl = url;
	}
}
