package com.mivorio.dev842139.app983285;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track. The result is null when the file cannot be read.
 */
public class AssetMetadataTask extends AsyncInfoTask<AssetFileDescriptor, AudioMetadata> {
	public AssetMetadataTask(Callback<AudioMetadata> callback) {
		super(callback);
	}

	@Override
	protected AudioMetadata doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return AudioMetadata.read(retriever);
		}
		catch(RuntimeException e) {
			return null;
		}
		finally {
			AudioMetadata.release(retriever);
			try {
				afd.close();
			}
			catch(IOException e) {
				// the descriptor is gone either way
			}
		}
	}
}
