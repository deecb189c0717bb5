/*
 * Holds the status code, final URL and body bytes taken from a finished connection. If reading the
 * status or URL throws IOException, the status stays 0 and url null, which doRequest treats as
 * failure. getBodyText decodes with the platform default charset.
 */
package com.evtaria.http;

import java.io.IOException;
import java.net.HttpURLConnection;

public final class HttpResponse {
	private int statusCode;
	private byte[] body;
	private String url;
	
	public HttpResponse(HttpURLConnection connection, byte[] body) {
		try {
			this.statusCode = connection.getResponseCode();
			this.url = connection.getURL().toString();
		} catch (IOException e) {
			e.printStackTrace();
		}

		connection.getHeaderFields();

		this.body = body;
	}

	public final int getStatusCode() {
		return statusCode;
	}
	
	public final String getUrl(){
		return url;
	}

	public final byte[] getBody() {
		return body;
	}

	public final String getBodyText() {
		if (body != null) {
			return new String(body);
		}

		return null;
	}
}
