package com.evtaria.http;

/**
 * The HTTP methods the clients send. A GET writes no body.
 */
public enum HttpMethod {
	GET("GET", false),
	POST("POST", true);

	private String methodName;
	private boolean output;

	HttpMethod(String methodName, boolean output) {
		this.methodName = methodName;
		this.output = output;
	}

	public final String getMethodName() {
		return methodName;
	}

	public final boolean isOutputEnabled() {
		return output;
	}

	/**
	 * Every method reads a response, so doRequest always takes its readResponse branch.
	 */
	public final boolean isInputEnabled() {
		return true;
	}
}
