package com.mivorio.dev842139.app983285;

/**
 * Fills the track info fields for one item, then shows dialog 2.
 */
final class Audio542354$17 implements TrackInfoCallback {
    final Audio542354 audio;
    final AudioItem val$item;

    Audio542354$17(Audio542354 paramAudio, AudioItem paramAudioItem) {
        audio=paramAudio;
        val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        audio.removeDialog(3);
        Audio542354.access$5300(audio);
        audio.trackInfoTitle = val$item.title;
        // A null TrackInfo gives empty artist, album and year. Title and URL always come from the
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
        audio.trackInfoComment = "";
        audio.trackInfoUrl = val$item.url;
        Audio542354.access$5100(audio);
        audio.trackInfoShown = true;
        Audio542354.access$5500(audio);
        audio.showDialog(2);
    }
}
