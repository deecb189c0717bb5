/*
 * Runs one request on an AsyncTask background thread through RetryClient and reports on the main
 * thread. onPostExecute hands the response to the callback. An exception is stored in error and
 * cancels the task, so onCancelled passes it to onError instead. Since AsyncTask allows a single
 * execute, submit works once per instance.
 */
package com.evtaria.http;

import android.os.AsyncTask;

public final class HttpRequestTask extends AsyncTask<HttpRequest, Void, HttpResponse> implements HttpRequestSubmitter {
	private RetryClient client;
	private ResponseCallback callback;
	private Exception error;

	public HttpRequestTask(RetryClient client, ResponseCallback callback) {
		this.client = client;
		this.callback = callback;
	}

	@Override
	public final void submit(HttpRequest httpRequest) {
		super.execute(httpRequest);
	}

	@Override
	protected final HttpResponse doInBackground(HttpRequest... httpRequests) {
		try {
			if (httpRequests == null || httpRequests.length <= 0) {
				throw new IllegalArgumentException("HttpRequestTask takes exactly one argument of type HttpRequest");
			} else {
				return client.send(httpRequests[0]);
			}
		} catch (Exception e) {
			this.error = e;
			cancel(true);
			return null;
		}
	}

	@Override
	protected final void onPostExecute(HttpResponse response) {
		callback.onResponse(response);
	}

	@Override
	protected final void onCancelled() {
		callback.onError(error);
	}
}
