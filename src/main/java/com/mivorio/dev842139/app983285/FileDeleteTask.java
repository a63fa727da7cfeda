package com.mivorio.dev842139.app983285;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether all of them are gone.
 */
@SuppressWarnings("deprecation")
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onDeleteFinished(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for(String path : paths) {
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleteFinished(success);
	}
}
