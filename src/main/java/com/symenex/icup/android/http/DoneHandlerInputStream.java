package com.symenex.icup.android.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes the response body through unchanged. Once the wrapped stream has reported its end, every
 * later read returns -1 without touching that stream again.
 */
public class DoneHandlerInputStream extends FilterInputStream {

	private boolean done;

	public DoneHandlerInputStream(InputStream stream) {
		super(stream);
	}

	@Override
	public int read(byte[] bytes, int offset, int count) throws IOException {
		if (!done) {
			int result = super.read(bytes, offset, count);
			if (result != -1) {
				return result;
			}
		}
		done = true;
		return -1;
	}
}
