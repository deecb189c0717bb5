/*
 * Receives request outcomes; subclasses must handle responses, while errors default to a printed
 * stack trace.
 */
package com.evtaria.http;

public abstract class ResponseCallback {
	public void onError(Exception e) {
		e.printStackTrace();
	}

	public abstract void onResponse(HttpResponse response);
}
