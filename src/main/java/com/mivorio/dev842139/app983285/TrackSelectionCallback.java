package com.mivorio.dev842139.app983285;

final class TrackSelectionCallback implements HtmlMetadataTask.ExpandListener
{
  final Audio542353 audio;
  final AudioItem item;

  TrackSelectionCallback(Audio542353 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run(TrackMetadata metadata)
  {
    Audio542353.access$3300(this.audio, this.item, metadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message; other codes leave errorMessage unchanged.
    if ((code == -3) || (code == -1))
      this.audio.errorMessage = message;
  }
}
