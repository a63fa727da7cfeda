/*
 * Receives broadcasts, but onReceive has an empty body, so any intent delivered here causes no
 * action.
 */
package com.mivorio.dev842139.app983285;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
