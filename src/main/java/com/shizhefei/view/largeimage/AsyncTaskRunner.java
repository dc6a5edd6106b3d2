/*
 * Runs background tasks one at a time on a single shared thread instead of AsyncTask's default
 * executor, and cancels them with interruption. Subclasses of SimpleTask supply doWork for the
 * background step and may override onFinished, which runs after a normal completion but not after
 * cancellation.
 */
package com.shizhefei.view.largeimage;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class AsyncTaskRunner {
	/**
	 * Static, so every runner shares one worker thread and tasks run in submission order.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	public void execute(SimpleTask task) {
		if (task == null) {
			return;
		}
		task.executeOnExecutor(EXECUTOR);
	}

	public void cancel(SimpleTask task) {
		if (task == null) {
			return;
		}
		task.cancel(true);
	}

	static abstract class SimpleTask extends AsyncTask<Void, Void, Void> {
		protected abstract void doWork();

		@Override
		protected final Void doInBackground(Void... params) {
			doWork();
			return null;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		protected final void deliverCancel(Void param) {
			super.onCancelled(param);
		}

		protected final void deliverResult(Void param) {
			super.onPostExecute(param);
			onFinished();
		}

		protected void onFinished() {

		}

		@Override
		protected void onCancelled() {
		}

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		protected void onCancelled(Void result) {
			deliverCancel(result);
		}

		@Override
		protected void onPostExecute(Void result) {
			deliverResult(result);
		}
	};
}
