package com.mivorio.dev842139.app983285;

import android.widget.Toast;

final class Audio542349_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio542349 this$0;

  Audio542349_TrackInfoErrorRunnable(Audio542349 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
