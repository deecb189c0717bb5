/*
 * Reads a stream to its end in 16 KiB chunks and returns all bytes, an empty array for an empty
 * stream. It leaves the stream open; the callers in HttpClient close it.
 */
package com.evtaria.http;

import com.evtaria.factory.Factory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class StreamReader {
	public final byte[] readFully(InputStream in) throws IOException {
		byte[] buffer = new byte[16 * 1024];
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int read = -1;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}

		out.flush();
		return out.toByteArray();
	}

	public StreamReader(byte marker) {
		this();
		// Instance is created and not kept
		new Factory();
	}

	private StreamReader() {
	}
}
