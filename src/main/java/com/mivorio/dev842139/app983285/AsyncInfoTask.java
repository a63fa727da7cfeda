package com.mivorio.dev842139.app983285;

import android.os.AsyncTask;

/**
 * A track-info lookup that runs in the background and hands its result to one callback on the UI
 * thread. A cancelled task calls no callback.
 */
public abstract class AsyncInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	public interface Callback<T> {
		void run(T result);
	}

	final Callback<Result> callback;

	protected AsyncInfoTask(Callback<Result> callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(Result result) {
		if(callback != null) {
			callback.run(result);
		}
	}
}
