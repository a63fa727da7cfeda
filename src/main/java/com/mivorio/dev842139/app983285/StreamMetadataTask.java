package com.mivorio.dev842139.app983285;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset, from its URI. The result is null when it cannot
 * be read.
 */
public class StreamMetadataTask extends AsyncInfoTask<String, AudioMetadata> {
	public StreamMetadataTask(Callback<AudioMetadata> callback) {
		super(callback);
	}

	@Override
	protected AudioMetadata doInBackground(String... params) {
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if(uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			}
			else {
				retriever.setDataSource(uri);
			}
			return AudioMetadata.read(retriever);
		}
		catch(RuntimeException e) {
			return null;
		}
		finally {
			AudioMetadata.release(retriever);
		}
	}
}
