package com.mivorio.dev842139.app983285;

final class Audio542358_MetadataListener implements HtmlMetadataTask.ExpandListener
{
  final Audio542358 audio;
  final AudioItem item;

  Audio542358_MetadataListener(Audio542358 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run(TrackMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 update the stored status message; every other code is ignored.
    if ((code == -3) || (code == -1))
      this.audio.statusMessage = message;
  }
}
