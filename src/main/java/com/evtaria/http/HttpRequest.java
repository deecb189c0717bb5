package com.evtaria.http;

/**
 * One request for HttpClient: URL, method, content type and body.
 */
public abstract class HttpRequest {
	private String url;
	private HttpMethod method;
	private String contentType;
	private byte[] body;

	/**
	 * Fields are set once. getBody hands out this same array. contentType and body may be null, as
	 * GetRequest passes them.
	 */
	protected HttpRequest(String url, HttpMethod method, String contentType, byte[] body) {
		this.url = url;
		this.method = method;
		this.contentType = contentType;
		this.body = body;
	}

	public final String getUrl() {
		return url;
	}

	public final HttpMethod getMethod() {
		return method;
	}

	public final String getContentType() {
		return contentType;
	}

	public final byte[] getBody() {
		return body;
	}
}
