package com.mivorio.dev842139.app983285;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio542353 audio;

  TrackInfoErrorRunnable(Audio542353 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is removed first; 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
