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
 * An audio page that only lists its tracks through its playlist manager and shows a track's info. The page
 * keeps the fields and hooks its own track-info helpers use, and hands them to this class.
 */
abstract class TrackInfoPage extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static final String EXTRA = "com.mivorio.dev842139.app983285.PlaylistManager.extra.";
	private static final ThemeChecker themeChecker = new ThemeChecker();

	private final Class<?> manager;
	private final String prefix, key;
	private final int titleId, rowLayoutId, yearHeadingId, filesId, titlesId, descriptionsId, typesId;

	final Handler handler = new Handler();
	Playlist playlist;
	PlaylistAdapter adapter;
	AsyncInfoTask task;
	AudioItem pendingItem;
	View trackInfoView;

	/**
	 * @param manager the page's playlist manager, whose getPrefix() gives prefix
	 * @param key the key of the list built from the four arrays
	 * @param yearHeadingId the heading of dialog 2's row for the fourth text
	 */
	TrackInfoPage(Class<?> manager, String prefix, String key, int titleId, int rowLayoutId, int yearHeadingId, int filesId,
			int titlesId, int descriptionsId, int typesId)
	{
		this.manager = manager;
		this.prefix = prefix;
		this.key = key;
		this.titleId = titleId;
		this.rowLayoutId = rowLayoutId;
		this.yearHeadingId = yearHeadingId;
		this.filesId = filesId;
		this.titlesId = titlesId;
		this.descriptionsId = descriptionsId;
		this.typesId = typesId;
	}

	/** The manager's getCurrentPlaylist(). */
	abstract Playlist getCurrentPlaylist();

	/** The manager's setCurrentPlaylist(). */
	abstract void setCurrentPlaylist(Playlist playlist);

	/** Calls getTrackInfo(String, ...) with the page's own helpers for pendingItem. */
	abstract void getTrackInfo();

	/** Dialog 2's six texts in the order of its rows, or null while the page has none to show. */
	abstract String[] getTrackInfoTexts();

	/** Dialog 2 was dismissed. */
	abstract void onTrackInfoDismissed();

	/** Sets dialog 2's texts for a live stream (its artist, album and fourth row empty) and marks them ready. */
	abstract void setStreamInfo(String title, String status, String description);

	/** LOADED and EXPANDED bring the list; NOT_LOADED has it built from the arrays. */
	final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(prefix + "broadcast.PLAYLIST_NOT_LOADED"))
			{
				expandPlaylist();
				return;
			}
			playlist = getCurrentPlaylist();
			adapter.setPlaylist(playlist);
			if (intent.getAction().equals(prefix + "broadcast.PLAYLIST_LOADED"))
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
		setToolbarTitle(titleId);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new PlaylistAdapter(this, this, this, null, rowLayoutId);
		recyclerView.setAdapter(adapter);

		IntentFilter filter = new IntentFilter();
		filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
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
		return new Intent(prefix + "action." + action, null, this, manager)
				.putExtra(EXTRA + "FILENAME", getClass().getSimpleName() + "_playlist.json");
	}

	void expandPlaylist()
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = key;
		builder.playlistId = getClass().getName();
		setCurrentPlaylist(builder.build());
		startService(managerIntent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", filesId)
				.putExtra(EXTRA + "TITLES_RES_ID", titlesId)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsId)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", typesId)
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
							onTrackInfoDismissed();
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
		else if (id == 2 && trackInfoView != null)
		{
			String[] texts = getTrackInfoTexts();
			if (texts == null)
				return;
			((TextView) trackInfoView.findViewById(R.id.title_text))
					.setText(TextUtils.isEmpty(texts[0]) ? getString(R.string.track_has_no_title) : texts[0]);
			showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, texts[1]);
			showRow(R.id.album_heading, R.id.album_line, R.id.album_text, texts[2]);
			showRow(R.id.year_heading, R.id.year_line, R.id.year_text, texts[3]);
			((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(yearHeadingId);
			showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, texts[4]);
			showRow(R.id.description_heading, R.id.description_line, R.id.description_text, texts[5]);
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

	/**
	 * Starts the lookup for the pending item; the page's helpers remove dialog 3 and show dialog 2.
	 *
	 * @param failedStream the stream whose status page failed last
	 * @param statusCallback gets a live stream's status, tagsCallback a file's tags
	 * @param noTags runs when an asset cannot be opened, noItem when there is no pending item
	 */
	void getTrackInfo(String failedStream, AsyncInfoTask.Callback<TrackMetadata> statusCallback,
			AsyncInfoTask.Callback<AudioMetadata> tagsCallback, Runnable noTags, Runnable noItem)
	{
		final AudioItem item = pendingItem;
		if (item == null)
			handler.post(noItem);
		else if (item.type.isLiveStream())
		{
			// A stream whose status page failed before is not asked again.
			if (item.uri.equals(failedStream))
				showTrackInfo(item, TrackMetadata.empty());
			else
			{
				HtmlMetadataTask html = new HtmlMetadataTask(statusCallback);
				task = html;
				html.execute(item.uri);
			}
		}
		else if (item.isAsset())
		{
			try
			{
				AssetMetadataTask asset = new AssetMetadataTask(tagsCallback);
				asset.execute(getAssets().openFd(TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri));
				task = asset;
			}
			catch (IOException e)
			{
				handler.post(noTags);
			}
		}
		else
		{
			StreamMetadataTask stream = new StreamMetadataTask(tagsCallback);
			task = stream;
			stream.execute(item.uri);
		}
	}

	void stopTrackInfoLookup()
	{
		task = null;
	}

	/** A new dialog starts at the top. */
	void updateTrackInfoDialog()
	{
		if (trackInfoView != null)
			trackInfoView.scrollTo(0, 0);
	}

	void clearTrackInfoRequest()
	{
		pendingItem = null;
	}

	/** Shows a live stream's status, or only the item's own text when there is none. */
	void showTrackInfo(final AudioItem item, final TrackMetadata m)
	{
		task = null;
		pendingItem = null;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(3);
				String separator = System.getProperty("line.separator");
				boolean known = m != null && m != TrackMetadata.empty();
				String title = known && m.getStreamTitle().length() > 0
						? item.title + separator + separator + m.getStreamTitle() : item.title;
				String status = !known ? ""
						: getString(m.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
						+ getString(R.string.metadata_current_listeners, m.currentListeners, m.uniqueListeners) + separator
						+ getString(R.string.metadata_peak_listeners, m.peakListeners) + separator
						+ getString(R.string.metadata_max_listeners, m.maxListeners) + separator
						+ getString(R.string.metadata_bitrate, m.bitrate);
				setStreamInfo(title, status, item.description);
				showDialog(2);
			}
		});
	}
}
