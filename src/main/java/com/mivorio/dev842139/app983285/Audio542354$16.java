package com.mivorio.dev842139.app983285;

/**
 * Forwards metadata for one item to Audio542354. Only error codes -3 and -1 are kept in
 * lastBadHtml; other codes are ignored.
 */
final class Audio542354$16 implements HtmlMetadataTask.ExpandListener {
    final Audio542354 audio;
    final AudioItem val$item;

    Audio542354$16(Audio542354 paramAudio, AudioItem paramAudioItem) {
        audio=paramAudio;
        val$item = paramAudioItem;
    }

    @Override
    public final void run(TrackMetadata paramTrackMetadata) {
        audio.showTrackInfo(val$item, paramTrackMetadata);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        if (paramInt == -3 || paramInt == -1) {
            audio.lastBadHtml = paramString;
        }
    }
}
