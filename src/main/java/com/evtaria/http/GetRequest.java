package com.evtaria.http;

/**
 * A GET, with the parameters in the query string or with a content type.
 */
public final class GetRequest extends HttpRequest {

	/**
	 * A null params leaves the URL as it is. An empty params still appends a lone "?", giving
	 * "url?".
	 */
	public GetRequest(String url, RequestParams params) {
		super(params == null ? url : url + "?" + params.encode(), HttpMethod.GET, null, null);
	}

	public GetRequest(String url, String contentType) {
		super(url, HttpMethod.GET, contentType, null);
	}
}
