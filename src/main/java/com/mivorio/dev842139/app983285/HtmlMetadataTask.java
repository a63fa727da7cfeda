package com.mivorio.dev842139.app983285;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast 7.html page: listeners, status, peak, max,
 * unique listeners, bitrate and stream title. The result is null when the page gives none; an
 * ExpandListener then also hears why, with the stream URL as given to execute.
 */
public class HtmlMetadataTask extends AsyncInfoTask<String, TrackMetadata> {
	public interface ExpandListener extends AsyncInfoTask.Callback<TrackMetadata> {
		void onError(String url, int code);
	}

	/** The page cannot be fetched: not worth asking again. */
	public static final int ERROR_IO = -1;
	/** The page is not a status page: not worth asking again. */
	public static final int ERROR_PARSE = -3;

	private String url;
	private int error;

	public HtmlMetadataTask(AsyncInfoTask.Callback<TrackMetadata> callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		url = params[0];
		String page;
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			// A version 1 server sends its audio instead of the page to a client that is no browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = ERROR_IO;
					return null;
				}
				page = read(connection.getInputStream());
			}
			finally {
				connection.disconnect();
			}
		}
		catch(IOException e) {
			error = ERROR_IO;
			return null;
		}
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if(fields.length < 7) {
			error = ERROR_PARSE;
			return null;
		}
		TrackMetadata metadata = new TrackMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch(NumberFormatException e) {
			error = ERROR_PARSE;
			return null;
		}
		metadata.streamTitle = unescape(fields[6].trim());
		return metadata;
	}

	@Override
	protected void onPostExecute(TrackMetadata result) {
		if(result == null && callback instanceof ExpandListener) {
			((ExpandListener) callback).onError(url, error);
		}
		super.onPostExecute(result);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for(int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
		finally {
			in.close();
		}
	}

	private static String unescape(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&amp;", "&");
	}
}
