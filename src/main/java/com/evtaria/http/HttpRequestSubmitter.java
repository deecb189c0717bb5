package com.evtaria.http;

/**
 * Interface for submitting a request
 */
public interface HttpRequestSubmitter {
	/**
	 * Starts sending the request. Whether this blocks depends on the implementation.
	 */
	void submit(HttpRequest request);
}
