package com.mivorio.dev842139.app983285;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio page: lists its tracks through its playlist manager and shows a track's info.
 */
public class Audio542349 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static final String EXTRA = "com.mivorio.dev842139.app983285.PlaylistManager.extra.";
	private static final ThemeChecker themeChecker = new ThemeChecker();

	volatile String progressMessage;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoLocation;
	boolean trackInfoReady;

	final Handler handler = new Handler();
	Playlist playlist;
	PlaylistAdapter adapter;
	AsyncInfoTask task;
	AudioItem pendingItem;
	View trackInfoView;

	/** LOADED and EXPANDED bring the list; NOT_LOADED has it built from the arrays. */
	final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Audio542349_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED"))
			{
				expandPlaylist();
				return;
			}
			playlist = Audio542349_PlaylistManager.getCurrentPlaylist();
			adapter.setPlaylist(playlist);
			if (intent.getAction().equals(Audio542349_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED"))
				startService(managerIntent("SAVE"));
		}
	};

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.matchesTheme(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio542349_activity_title);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio542349);
		recyclerView.setAdapter(adapter);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Audio542349_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(Audio542349_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(Audio542349_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// Without MAX_AGE_MILLISECS the manager takes a saved list up to a day old.
		startService(managerIntent("LOAD"));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		if (task != null)
			task.cancel(true);
		super.onDestroy();
	}

	Intent managerIntent(String action)
	{
		return new Intent(Audio542349_PlaylistManager.getPrefix() + "action." + action, null, this, Audio542349_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", "Audio542349_playlist.json");
	}

	void expandPlaylist()
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio542349/playlist_6";
		builder.playlistId = getClass().getName();
		Audio542349_PlaylistManager.setCurrentPlaylist(builder.build());
		startService(managerIntent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio542349_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio542349_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio542349_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio542349_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	@Override
	public void onItemClick(int position)
	{
		AudioItem item = adapter.getItem(position);
		if (item != null)
		{
			pendingItem = item;
			showDialog(3);
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getGroupId() != 6)
			return super.onContextItemSelected(item);
		onItemClick(item.getItemId());
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 2)
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							trackInfoReady = false;
						}
					}).create();
		}
		if (id == 3)
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (task != null)
					{
						task.cancel(true);
						task = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 3)
			getTrackInfo();
		else if (id == 2 && trackInfoReady && trackInfoView != null)
		{
			((TextView) trackInfoView.findViewById(R.id.title_text))
					.setText(TextUtils.isEmpty(trackInfoTitle) ? getString(R.string.track_has_no_title) : trackInfoTitle);
			showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoGenre);
			((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.heading_genre);
			showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoComment);
			showRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoLocation);
		}
	}

	void showRow(int heading, int line, int text, String value)
	{
		int visibility = TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE;
		trackInfoView.findViewById(heading).setVisibility(visibility);
		trackInfoView.findViewById(line).setVisibility(visibility);
		((TextView) trackInfoView.findViewById(text)).setText(value);
		trackInfoView.findViewById(text).setVisibility(visibility);
	}

	/** Starts the lookup for the pending item; its helpers remove dialog 3 and show dialog 2. */
	void getTrackInfo()
	{
		final AudioItem item = pendingItem;
		if (item == null)
			handler.post(new Audio542349$19(this));
		else if (item.type.isLiveStream())
		{
			// A stream whose status page failed before is not asked again.
			if (item.uri.equals(progressMessage))
				access$3300(this, item, TrackMetadata.empty());
			else
			{
				HtmlMetadataTask html = new HtmlMetadataTask(new Audio542349$16(this, item));
				task = html;
				html.execute(item.uri);
			}
		}
		else if (item.isAsset())
		{
			try
			{
				AssetMetadataTask asset = new AssetMetadataTask(new Audio542349$17(this, item));
				asset.execute(getAssets().openFd(TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri));
				task = asset;
			}
			catch (IOException e)
			{
				handler.post(new Audio542349$18(this, item));
			}
		}
		else
		{
			StreamMetadataTask stream = new StreamMetadataTask(new Audio542349$17(this, item));
			task = stream;
			stream.execute(item.uri);
		}
	}

	/** Shows a live stream's status, or only the item's own text when there is none. */
	static void access$3300(final Audio542349 a, final AudioItem item, final TrackMetadata m)
	{
		access$5300(a);
		access$5500(a);
		a.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				a.removeDialog(3);
				String separator = System.getProperty("line.separator");
				boolean known = m != null && m != TrackMetadata.empty();
				a.trackInfoTitle = known && m.getStreamTitle().length() > 0
						? item.title + separator + separator + m.getStreamTitle() : item.title;
				a.trackInfoComment = !known ? ""
						: a.getString(m.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
						+ a.getString(R.string.metadata_current_listeners, m.currentListeners, m.uniqueListeners) + separator
						+ a.getString(R.string.metadata_peak_listeners, m.peakListeners) + separator
						+ a.getString(R.string.metadata_max_listeners, m.maxListeners) + separator
						+ a.getString(R.string.metadata_bitrate, m.bitrate);
				a.trackInfoArtist = a.trackInfoAlbum = a.trackInfoGenre = "";
				a.trackInfoLocation = item.description;
				access$5100(a);
				a.trackInfoReady = true;
				a.showDialog(2);
			}
		});
	}

	static void access$5300(Audio542349 a)
	{
		a.task = null;
	}

	/** A new dialog starts at the top. */
	static void access$5100(Audio542349 a)
	{
		if (a.trackInfoView != null)
			a.trackInfoView.scrollTo(0, 0);
	}

	static void access$5500(Audio542349 a)
	{
		a.pendingItem = null;
	}
}
