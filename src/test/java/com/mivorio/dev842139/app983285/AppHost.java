package com.mivorio.dev842139.app983285;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the part of the system for the services the app starts: Robolectric only records
 * startService calls, so each recorded intent is handed to its service here, one instance per
 * class, the bound one where a page has bound it.
 */
final class AppHost {
	private final Map<Class<?>, Service> running = new HashMap<>();

	Service deliver(Intent intent) throws Exception {
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		Service service = running.get(type);
		if(service == null) {
			service = bound(type);
		}
		if(service == null) {
			service = Robolectric.buildService(type, intent).create().get();
		}
		running.put(type, service);
		service.onStartCommand(intent, 0, 1);
		return service;
	}

	/**
	 * The instance a page's bindService made (Robolectric records a bind intent as a started one
	 * too, and makes the service only when the main looper runs), else the one the service keeps.
	 */
	private static Service bound(Class<? extends Service> type) throws Exception {
		Object services = read(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
		Object record = ((Map<?, ?>) read(services, "records")).get(new ComponentName(RuntimeEnvironment.getApplication(), type));
		if(record != null) {
			ShadowLooper.idleMainLooper();
			return (Service) read(record, "service");
		}
		for(Class<?> c = type; c != Service.class; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField("instance");
				field.setAccessible(true);
				Object instance = field.get(null);
				return type.isInstance(instance) ? (Service) instance : null;
			}
			catch(NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	private static Object read(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The RSS feed that the shipped podcast entry names at http://localhost:8000/feed.xml. */
	static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
			+ "<title>Show</title><description>About</description>"
			+ "<item><title>Episode 1</title><enclosure url=\"http://localhost:8000/episode1.wav\" type=\"audio/x-wav\"/></item>"
			+ "<item><title>Episode 2</title><enclosure url=\"http://localhost:8000/episode2.wav\" type=\"audio/x-wav\"/></item>"
			+ "</channel></rss>";

	/** Serves the feed where the shipped data looks for it; the caller stops the server. */
	static HttpServer serveFeed() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		server.createContext("/feed.xml", exchange -> {
			byte[] body = FEED.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	void runStartedServices() throws Exception {
		for(Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			deliver(next);
		}
	}

	/** Runs started services and the main looper until done holds, for up to ten seconds. */
	void await(BooleanSupplier done) throws Exception {
		for(int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			runStartedServices();
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/** The pages of a parameterised test, one parameter set each. */
	static List<Object[]> pages(String... ids) {
		List<Object[]> pages = new ArrayList<>();
		for(String id : ids) {
			pages.add(new Object[] {id});
		}
		return pages;
	}

	/** The titles of a page's rows, laid out as on a tall screen. */
	static List<String> rows(Activity page) {
		RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 4000);
		List<String> titles = new ArrayList<>();
		for(int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	/**
	 * Gives a page's first asset track an artist and an album tag. Assets are told apart by their
	 * file, as the page opens its own descriptor.
	 */
	static void tagFirstTrack(String id, String artist, String album) throws Exception {
		final Field fd = FileDescriptor.class.getDeclaredField("fd");
		fd.setAccessible(true);
		DataSource.setFileDescriptorTransform((descriptor, offset) -> {
			try {
				return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd.getInt(descriptor))) + "@" + offset;
			}
			catch(Exception e) {
				throw new IllegalStateException(e);
			}
		});
		AssetFileDescriptor track = RuntimeEnvironment.getApplication().getAssets().openFd("Audio" + id + "/track1.wav");
		DataSource source = DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		track.close();
	}

	/**
	 * Reads a page's open track-info dialog (title, artist, album, stream and description rows;
	 * "-" for a hidden row), then closes it as the user does. Robolectric prepares a managed dialog
	 * only when it creates it, so it is dropped too.
	 */
	static List<String> closeTrackInfo(Activity page) {
		Dialog info = ShadowDialog.getLatestDialog();
		List<String> texts = new ArrayList<>();
		for(int text : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView view = (TextView) info.findViewById(text);
			texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-");
		}
		info.dismiss();
		page.removeDialog(2);
		return texts;
	}
}
