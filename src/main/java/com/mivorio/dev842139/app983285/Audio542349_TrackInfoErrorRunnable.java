/*
 * Runs on a failed lookup: it removes dialog 3 and shows a long toast, leaving the trackInfo
 * fields and trackInfoReady as they were.
 */
package com.mivorio.dev842139.app983285;

import android.widget.Toast;

final class Audio542349_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio542349 audio;

  Audio542349_TrackInfoErrorRunnable(Audio542349 activity)
  {
    audio = activity;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
