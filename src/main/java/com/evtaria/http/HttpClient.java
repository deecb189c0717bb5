/*
 * Sends HTTP requests through HttpURLConnection. sendRequest wraps a path and parameters in a
 * DefaultHttpRequest, and dispatch unpacks it into doRequest. doRequest prefixes baseUrl, sets
 * timeouts, method, content type and stored headers, connects, writes any body and reads the reply
 * through the StreamReader. Each exchange is logged, and an opened connection is disconnected in
 * the finally block. The connected flag written by doRequest is what isTimedOut reads to choose
 * between the two limits.
 */
package com.evtaria.http;

import com.evtaria.util.Logger;
import com.evtaria.factory.Factory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

public abstract class HttpClient {
	private boolean connected;
	/**
	 * A TreeMap, so headers go out in key order after Content-Type and Accept-Charset; a stored
	 * header with either name replaces the fixed value.
	 */
	private Map<String, String> headers;
	private StreamReader streamReader;
	private String baseUrl = "";
	protected int connectTimeout;
	private int readTimeout;
	
	/**
	 * Private, so subclasses must use the public constructor; this chain supplies an anonymous
	 * StreamReader with marker 0.
	 */
	private HttpClient() {
		this("");
	}

	private HttpClient(String baseUrl) {
		this(baseUrl, new StreamReader((byte) 0){});
	}

	public HttpClient(String baseUrl, StreamReader streamReader) {
		// Instance is created and not kept
		new Factory();
		
		this.headers = new TreeMap<String, String>();
		// Defaults are 2000 ms to connect and 8000 ms to read; only the connect limit has a
		// setter.
		this.connectTimeout = 2 * 1000;
		this.readTimeout = 8 * 1000;

		this.baseUrl = baseUrl;
		this.streamReader = streamReader;
	}

	/**
	 * The path is appended to the base URL in openConnection, so it must not repeat the base.
	 */
	public final HttpResponse sendRequest(String baseUrl, RequestParams requestParams) {
		return dispatch(new DefaultHttpRequest(baseUrl, requestParams));
	}

	/**
	 * Returns null whenever doRequest throws, so callers see failure only as a null response.
	 */
	public final HttpResponse dispatch(HttpRequest httpRequest) {
		HttpResponse response = null;

		try {
			response = doRequest(httpRequest.getUrl(), httpRequest.getMethod(), httpRequest.getContentType(), httpRequest.getBody());
		} catch (ResponseException e) {
		} catch (Exception e) {
			new ResponseException(e, response);
		}

		return response;
	}

	protected final HttpResponse doRequest(String urlStr, HttpMethod method, String contentType, byte[] content) throws ResponseException {
		
		String contentStr = "";
		try{
			if(content != null)
				contentStr = new String(content);
			Logger.INSTANCE.log("HTTP", "Url : " +urlStr);
			Logger.INSTANCE.log("HTTP", "Content : " +contentStr);
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		HttpURLConnection connection = null;
		HttpResponse response = null;
		try {
			connected = false;

			connection = openConnection(urlStr);

			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setRequestMethod(method.getMethodName());
			connection.setDoOutput(method.isOutputEnabled());
			connection.setDoInput(method.isInputEnabled());
			if (contentType != null) {
				connection.setRequestProperty("Content-Type", contentType);
			}
			connection.setRequestProperty("Accept-Charset", "UTF-8");

			applyHeaders(connection);

			if(method.equals(HttpMethod.GET))
			{
				Logger.INSTANCE.log("","HTTP_SEND_GET");
			}
			else if(method.equals(HttpMethod.POST))
			{
				if(content!=null){
					Logger.INSTANCE.log("","HTTP_SEND_POST_"+content.length);
				}
			}
			
			connection.connect();
			
			// Set only after connect returns, so isTimedOut switches from the connect limit to the
			// read limit.
			connected = true;

			if (connection.getDoOutput() && content != null) {
				writeBody(connection, content);
			}
			if (connection.getDoInput()) {
				response = readResponse(connection);
				Logger.INSTANCE.log("","HTTP_REQUEST_DATA_RECEIVED_"+response.getBody().length);
			} else {
				response = new HttpResponse(connection, null);
			}

		} catch (Exception e) {
			// For an HTTP error such as 404, getInputStream throws; the error body is then read
			// and returned with its status instead of throwing. Only a missing response or a
			// status of 0 or below becomes a ResponseException.
			try {
				response = readErrorResponse(connection);
			} catch (Exception e2) {
				e.printStackTrace();
			}

			if (response == null || response.getStatusCode() <= 0) {
				throw new ResponseException(e, response);
			}
			
			
		}
		finally {

			// No response when the connection could not even be opened, for example for a
			// malformed URL
			if (response != null) {
				String log = "\n\nURL: " + response.getUrl() + "\n\n";
				log += "STATUS: " + response.getStatusCode() + "\n\n";
				log += "CONTENT: " + contentStr + "\n\n";
				log += "RESPONSE: " + response.getBodyText() + "\n";
				Logger.INSTANCE.log(log);
			}
			
			// The body bytes were already copied into HttpResponse, so disconnecting here loses
			// nothing.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}
	
	/**
	 * A malformed URL becomes IllegalArgumentException, which the catch in doRequest turns into
	 * ResponseException.
	 */
	private HttpURLConnection openConnection(String urlStr) throws IOException
	{
		String url =baseUrl + urlStr;
		try{
			// Validates the URL before opening it
			new URL(url);
			
		}
        catch (MalformedURLException e) {
        	throw new IllegalArgumentException( url + " is not a valid URL", e);
        }
        
		return (HttpURLConnection) new URL(url).openConnection();
	}
	
	private void applyHeaders(HttpURLConnection connection) {
		for (String key : headers.keySet()) {
			connection.setRequestProperty(key, headers.get(key));
		}
	}

	private int writeBody(HttpURLConnection connection, byte[] content) throws Exception {
		OutputStream out = null;
		try {
			out = connection.getOutputStream();
			if (out != null) {
				out.write(content);
			}

			// Asking for the response code after writing makes the connection send the request and
			// read the status line.
			return connection.getResponseCode();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private HttpResponse readResponse(HttpURLConnection connection) throws Exception {
		InputStream input = null;
		byte[] content = null;

		try {
			input = connection.getInputStream();
			if (input != null) {
				content = streamReader.readFully(input);
			}

			return new HttpResponse(connection, content);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private HttpResponse readErrorResponse(HttpURLConnection connection) throws Exception {
		InputStream input = null;
		byte[] content = null;

		try {
			// getErrorStream gives null when there is no error body, leaving the response body
			// null.
			input = connection.getErrorStream();
			if (input != null) {
				content = streamReader.readFully(input);
			}

			return new HttpResponse(connection, content);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
		}
	}

	protected final boolean isTimedOut(long start) {
		// The 10 ms margin ends the wait early: with readTimeout 8000 and 7990 ms elapsed after
		// connecting, 8000 >= 8000 returns true.
		long duration = System.currentTimeMillis() - start + 10; // 10 THRESHOLD

		if (connected) {
			return duration >= readTimeout;
		} else {
			return duration >= connectTimeout;
		}
	}

	public final void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
}
