package com.mivorio.dev842139.app983285;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are cleared so values from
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
        audio.stopTrackInfoLookup();
        audio.clearTrackInfoRequest();
        audio.trackInfoTitle = val$item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = val$item.description;
        audio.updateTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
