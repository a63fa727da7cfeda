package com.mivorio.dev842139.app983285;

/**
 * Shows dialog 2 with only the item's title and URL. The other fields are cleared so values from
 * an earlier track do not remain.
 */
final class Audio542354$18 implements Runnable {
    final Audio542354 audio;
    final AudioItem val$item;

    Audio542354$18(Audio542354 paramAudio, AudioItem paramAudioItem) {
        audio=paramAudio;
        val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio542354.access$5300(audio);
        Audio542354.access$5500(audio);
        audio.trackInfoTitle = val$item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoComment = "";
        audio.trackInfoUrl = val$item.url;
        Audio542354.access$5100(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
