/*
 * Receives the AudioMetadata found for the captured item, removes dialog 3 and ends the lookup. It
 * then fills the page's track-info fields from the item and the metadata, raises showingTrackInfo
 * and shows dialog 2.
 */
package com.mivorio.dev842139.app983285;

final class Audio541873_TrackInfoResultCallback implements AsyncInfoTask.Callback<AudioMetadata>
{
    final Audio541873 audio;
    final AudioItem item;

    Audio541873_TrackInfoResultCallback(Audio541873 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run(AudioMetadata metadata)
    {
        audio.removeDialog(3);
        audio.stopTrackInfoLookup();
        audio.trackInfoTitle = item.title;
        // A null metadata gives empty strings rather than nulls for artist, album and year, so
        // nothing from an earlier track stays visible.
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every call, with or without metadata.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoDialog();
        audio.showingTrackInfo = true;
        // The request is cleared only after the fields and flag are set, whereas the no-result
        // runnable clears it before filling any field.
        audio.clearTrackInfoRequest();
        audio.showDialog(2);
    }
}
