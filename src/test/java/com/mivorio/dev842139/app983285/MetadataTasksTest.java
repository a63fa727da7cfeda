package com.mivorio.dev842139.app983285;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {
	private HttpServer server;
	/** The 7.html page the server gives; null gives a 404. */
	private volatile String page;
	private String stream;
	private final List<Object> heard = new ArrayList<>();
	private final HtmlMetadataTask.ExpandListener listener = new HtmlMetadataTask.ExpandListener() {
		@Override public void run(TrackMetadata metadata) { heard.add(metadata); }
		@Override public void onError(String url, int code) { heard.add(url + " " + code); }
	};

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override public void handle(HttpExchange exchange) throws IOException {
				String agent = exchange.getRequestHeaders().getFirst("User-Agent");
				// Like a version 1 server: the page only for a browser, audio for anything else.
				String body = agent == null || !agent.startsWith("Mozilla") ? "ID3\u0003\u0000audio" : page;
				boolean found = body != null && exchange.getRequestURI().getPath().equals("/7.html");
				byte[] bytes = found ? body.getBytes("UTF-8") : new byte[0];
				exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
		stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		task.get(20, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
	}

	private List<Object> fetch(String url) throws Exception {
		heard.clear();
		HtmlMetadataTask task = new HtmlMetadataTask(listener);
		task.execute(url);
		finish(task);
		return heard;
	}

	@Test
	public void htmlTaskReadsTheStreamsStatusPage() throws Exception {
		page = "<html><body>12,1,40,100,9,128,Tom, Jerry &amp; &quot;Live&quot; &lt;b&gt;</body></html>";
		TrackMetadata metadata = (TrackMetadata) fetch(stream).get(0);
		assertEquals(1, heard.size());
		assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(metadata.currentListeners,
				metadata.online, metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners,
				metadata.bitrate));
		assertEquals("Tom, Jerry & \"Live\" <b>", metadata.getStreamTitle());
	}

	@Test
	public void htmlTaskGivesNullAndTheErrorForAnUnusablePage() throws Exception {
		page = null;
		assertEquals(Arrays.asList(stream + " -1", null), fetch(stream));
		page = "<body>1,1,40</body>";
		assertEquals(Arrays.asList(stream + " -3", null), fetch(stream));
		page = "1,yes,40,100,9,128,Title";
		assertEquals(Arrays.asList(stream + " -3", null), fetch(stream));

		// A plain callback, as the pages pass, hears only the null.
		final List<TrackMetadata> results = new ArrayList<>();
		HtmlMetadataTask task = new HtmlMetadataTask(new AsyncInfoTask.Callback<TrackMetadata>() {
			@Override public void run(TrackMetadata result) { results.add(result); }
		});
		server.stop(0);
		task.execute(stream);
		finish(task);
		assertEquals(Arrays.asList((TrackMetadata) null), results);
		assertEquals(Arrays.asList(stream + " -1", null), fetch(stream));
	}

	@Test
	public void fileTasksReadTheTags() throws Exception {
		final List<AudioMetadata> results = new ArrayList<>();
		AsyncInfoTask.Callback<AudioMetadata> callback = new AsyncInfoTask.Callback<AudioMetadata>() {
			@Override public void run(AudioMetadata result) { results.add(result); }
		};
		AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("Audio541876/track1.wav");
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Silence");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20240102T000000.000Z");
		AssetMetadataTask task = new AssetMetadataTask(callback);
		task.execute(tagged);
		finish(task);
		AudioMetadata tags = results.get(0);
		assertEquals(Arrays.asList("Silence", "Band", "Quiet", "2024", null),
				Arrays.asList(tags.title, tags.artist, tags.album, tags.year, tags.genre));

		task = new AssetMetadataTask(callback);
		task.execute(RuntimeEnvironment.getApplication().getAssets().openFd("Audio541876/track2.wav"));
		finish(task);
		assertSame(AudioMetadata.empty(), results.get(1));

		String remote = "http://127.0.0.1:1/track.mp3";
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
		StreamMetadataTask streamTask = new StreamMetadataTask(callback);
		streamTask.execute(remote);
		finish(streamTask);
		assertEquals("Ambient", results.get(2).genre);

		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("broken.mp3"), new IllegalArgumentException());
		streamTask = new StreamMetadataTask(callback);
		streamTask.execute("broken.mp3");
		finish(streamTask);
		assertNull(results.get(3));
	}
}
