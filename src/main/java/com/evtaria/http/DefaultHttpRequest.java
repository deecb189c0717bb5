package com.evtaria.http;

/**
 * A POST, with form parameters or with a raw body.
 */
public final class DefaultHttpRequest extends HttpRequest {

	/**
	 * params must not be null. The URL-encoded form is plain ASCII, so the charset getBytes uses
	 * does not change the body.
	 */
	public DefaultHttpRequest(String url, RequestParams params) {
		super(url, HttpMethod.POST, "application/x-www-form-urlencoded", params.encode().getBytes());
	}

	public DefaultHttpRequest(String url, String contentType, byte[] body) {
		super(url, HttpMethod.POST, contentType, body);
	}
}
