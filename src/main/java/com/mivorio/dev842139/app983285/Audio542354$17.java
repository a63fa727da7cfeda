package com.mivorio.dev842139.app983285;

/**
 * Fills the track info fields for one item, then shows dialog 2.
 */
final class Audio542354$17 implements AsyncInfoTask.Callback<AudioMetadata> {
    final Audio542354 audio;
    final AudioItem val$item;

    Audio542354$17(Audio542354 paramAudio, AudioItem paramAudioItem) {
        audio=paramAudio;
        val$item = paramAudioItem;
    }

    @Override
    public final void run(AudioMetadata paramTrackInfo) {
        audio.removeDialog(3);
        audio.stopTrackInfoLookup();
        audio.trackInfoTitle = val$item.title;
        // Null tags give empty artist, album and year. Title and description always come from the
        // item.
        if (paramTrackInfo != null) {
            audio.trackInfoArtist = paramTrackInfo.artist;
            audio.trackInfoAlbum = paramTrackInfo.album;
            audio.trackInfoYear = paramTrackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = val$item.description;
        audio.updateTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.clearTrackInfoRequest();
        audio.showDialog(2);
    }
}
