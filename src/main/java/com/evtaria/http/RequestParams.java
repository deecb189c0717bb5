package com.evtaria.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form parameters in the order they were added. A null value is left out.
 */
public final class RequestParams {
	private Map<String, String> params = new LinkedHashMap<String, String>();

	/**
	 * A null value leaves any earlier value for the same name in place. A repeated name replaces
	 * the value but keeps its first position.
	 */
	public final RequestParams add(String name, String value) {
		if (value != null) {
			params.put(name, value);
		}
		return this;
	}

	/**
	 * The parameters form-encoded, for example "a=1&b=x+y".
	 */
	public final String encode() {
		StringBuilder encoded = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (encoded.length() > 0) {
					encoded.append('&');
				}
				// UTF-8 form encoding turns a space into "+" and "&" into "%26". A null name makes
				// URLEncoder throw.
				encoded.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so in practice this is not reached.
			throw new IllegalStateException(e);
		}
		return encoded.toString();
	}
}
