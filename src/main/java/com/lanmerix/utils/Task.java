package com.lanmerix.utils;

import android.os.AsyncTask;

/**
 * Runs work off the calling thread on the shared thread pool.
 */
public class Task {

	public static AsyncTask Run(final Runnable runnable) {
		return new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				runnable.run();
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
