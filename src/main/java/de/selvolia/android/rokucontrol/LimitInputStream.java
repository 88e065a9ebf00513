/*
 * Wraps a stream so that reads stop after a byte budget. Each successful read lowers the remaining
 * count, and once that count reaches zero both read methods report end of stream.
 */
package de.selvolia.android.rokucontrol;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Ends the stream after the given number of bytes.
 */
public class LimitInputStream extends FilterInputStream {
	private long left;

	public LimitInputStream(InputStream in, long limit) {
		super(in);
		left = limit;
	}

	@Override
	public int read() throws IOException {
		if (left <= 0) {
			return -1;
		}
		int c = in.read();
		if (c != -1) {
			left--;
		}
		return c;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (left <= 0) {
			return -1;
		}
		// The request is clamped to the remaining budget, so one read never goes past the limit.
		// Nothing is subtracted on -1 or 0.
		int n = in.read(b, off, (int) Math.min(len, left));
		if (n > 0) {
			left -= n;
		}
		return n;
	}
}
