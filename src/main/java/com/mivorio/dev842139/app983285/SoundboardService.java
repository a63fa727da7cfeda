/*
 * Plays soundboard clips on top of AudioService. onStartCommand matches each intent's action
 * string and dispatches it to play, pause, skip, stop, rewind, URL playback or the conditional
 * pause and play calls. Audio focus goes through focusListener, and focusState records whether
 * focus is held. On API 26 and later a single cached AudioFocusRequest is used; older releases use
 * STREAM_MUSIC stream focus. onCreate registers a receiver for headphone disconnects, which turns
 * that event into a pause command, and onDestroy unregisters it.
 */
package com.mivorio.dev842139.app983285;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	@Override
	final int getQueueMode()
	{
		return 1;
	}
	
	@Override
	final int getDefaultRepeatMode()
	{
		return 2;
	}
	
	@Override
	protected final void onTrackChanged(final String current)
	{
	}
	
	@Override
	protected final void onProgress(String current, long elapsed)
	{
		// Don't need to do anything here
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		// The state becomes Playing before the notification text is built and before startPlayback
		// is called, so the state is already current when playback starts.
		this.setState(AudioService.PlaybackState.Playing);
		this.updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}
	
	@Override
	protected final void onCompleted()
	{
	}
	
	@Override
	protected final void onError()
	{
	}
	
	@Override
	protected final void onStopped()
	{
	}
	
	@Override
	protected final void onPaused()
	{
	}
	
	@Override
	final void play(Intent intent)
	{
		// If already playing, restart the current clip from the beginning.
		if(this.state == AudioService.PlaybackState.Playing && this.playbackControl != null && this.playbackControl.supports(PlaybackControl.Action.SEEK_TO))
		{
			// Seeks to 0 only when the playback control reports SEEK_TO support; otherwise play continues
			// without rewinding.
			this.playbackControl.seekTo(0);
		}
		
		// The base class play runs whether or not a rewind happened, so a repeated PLAY either
		// restarts the current clip or continues it.
		super.play(intent);
	}
	
	@Override
	public final String getPlayAction() { return "com.mivorio.dev842139.app983285.soundboard.action.PLAY"; }
	
	@Override
	public final String getPauseAction() { return "com.mivorio.dev842139.app983285.soundboard.action.PAUSE"; }
	
	@Override
	public final String getStopAction() { return "com.mivorio.dev842139.app983285.soundboard.action.STOP"; }
	
	@Override
	public final String getSkipAction() { return "com.mivorio.dev842139.app983285.soundboard.action.SKIP"; }
	
	@Override
	public final String getRewindAction() { return "com.mivorio.dev842139.app983285.soundboard.action.REWIND"; }
	
	@Override
	final AudioFocusRequest getFocusRequest()
	{
		// The request is built once and kept in focusRequest, so requesting and abandoning focus
		// pass the same object.
		if(focusRequest == null)
		{
			// Transient focus that lets other apps duck. With setWillPauseWhenDucked(true) the
			// system does not lower this app's volume itself; the change is reported to
			// focusListener instead. A delayed focus gain needs a listener on the builder, and
			// both callers check focusListener for null before reaching here.
			focusRequest =
					new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
							.setAudioAttributes(getAudioAttributes())
							.setAcceptsDelayedFocusGain(true)
							.setWillPauseWhenDucked(true)
							.setOnAudioFocusChangeListener(focusListener)
							.build();
		}
		
		return focusRequest;
	}
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		return new ServiceBinder<SoundboardService>(this);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		try
		{
			// The application context is used for both registration and unregistration, so the two
			// calls pair up. Any failure here is ignored.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch (Exception e)
		{
			// Ignore
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		try
		{
			// unregisterReceiver throws if the receiver was never registered, for example when
			// registration failed in onCreate; that exception is swallowed.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (Exception e)
		{
			// Ignore
		}
	}
	
	@Override
	final void requestAudioFocus()
	{
		// API 26 and later use the AudioFocusRequest path. focusState changes only when the
		// request reports success, and nothing is requested while focus is already held.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			if (this.focusState != FocusState.FOCUSED && this.focusListener != null && this.focusListener.requestFocus(getFocusRequest()))
			{
				this.focusState = FocusState.FOCUSED;
			}
		}
		else if (this.focusState != FocusState.FOCUSED && this.focusListener != null && this.focusListener.requestStreamFocus(AudioManager.STREAM_MUSIC))
		{
			this.focusState = FocusState.FOCUSED;
		}
	}
	
	@Override
	final void abandonAudioFocus()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			// Focus is abandoned only when it is currently held, and it is marked UNFOCUSED only
			// if the abandon call succeeds.
			if(this.focusState == FocusState.FOCUSED && this.focusListener != null && this.focusListener.abandonFocus(getFocusRequest()))
			{
				this.focusState = FocusState.UNFOCUSED;
			}
		}
		else
		{
			if (this.focusState == FocusState.FOCUSED && this.focusListener != null && this.focusListener.abandonStreamFocus())
			{
				this.focusState = FocusState.UNFOCUSED;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent and any unrecognised action both do nothing. START_NOT_STICKY keeps the
		// system from recreating the service after killing it.
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev842139.app983285.soundboard.action.PLAY".equals(action))
			{
				play(intent);
			}
			else if ("com.mivorio.dev842139.app983285.soundboard.action.PAUSE".equals(action))
			{
				this.pause(true);
			}
			else if ("com.mivorio.dev842139.app983285.soundboard.action.SKIP".equals(action))
			{
				this.skip();
			}
			else if ("com.mivorio.dev842139.app983285.soundboard.action.STOP".equals(action))
			{
				this.stop();
			}
			else if ("com.mivorio.dev842139.app983285.soundboard.action.REWIND".equals(action))
			{
				this.rewind();
			}
			else if ("com.mivorio.dev842139.app983285.soundboard.action.URL".equals(action))
			{
				playUrl(intent);
			}
			else if("com.mivorio.dev842139.app983285.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				this.pauseIfPlaying();
			}
			else if("com.mivorio.dev842139.app983285.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				this.playIfPaused(intent);
			}
		}
		
		return START_NOT_STICKY;
	}
	
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY))
			{
				// The intent is passed straight to onStartCommand instead of being started as a
				// service. It is handled right away in this instance, so its AudioService
				// component is never used for delivery. The extra is set on the PAUSE intent for
				// the pause handling to read.
				Intent pauseIntent = new Intent("com.mivorio.dev842139.app983285.soundboard.action.PAUSE", null, context, AudioService.class);
				pauseIntent.putExtra("com.mivorio.dev842139.app983285.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};
	
	protected AudioFocusRequest focusRequest = null;
}
