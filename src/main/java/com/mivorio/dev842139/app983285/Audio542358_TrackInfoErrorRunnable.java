/*
 * Dismisses dialog 3 on the given Audio542358 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev842139.app983285;

import android.widget.Toast;

final class Audio542358_TrackInfoErrorRunnable implements Runnable
{
  final Audio542358 audio;

  Audio542358_TrackInfoErrorRunnable(Audio542358 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
