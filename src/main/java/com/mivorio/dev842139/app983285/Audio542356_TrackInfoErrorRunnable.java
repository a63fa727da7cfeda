/*
 * Failure path of a track info lookup: it shows a long toast and leaves the page's info fields and
 * showingTrackInfo untouched.
 */
package com.mivorio.dev842139.app983285;

import android.widget.Toast;

final class Audio542356_TrackInfoErrorRunnable implements Runnable
{
	final Audio542356 outer;

   Audio542356_TrackInfoErrorRunnable(Audio542356 audio)
   {
      this.outer = audio;
   }

   @Override
   public final void run()
   {
      this.outer.removeDialog(3);
      // Dialog 3 is removed before the toast appears.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
