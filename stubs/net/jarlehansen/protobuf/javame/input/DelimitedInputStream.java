/*
 * Small replacement for the protobuf runtime the protocol messages were generated for (no registry
 * serves it): lets a parse read no more than the delimited message's own bytes.
 */
package net.jarlehansen.protobuf.javame.input;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DelimitedInputStream extends FilterInputStream {

	private int mLeft;

	public DelimitedInputStream(InputStream input, int limit) {
		super(input);
		mLeft = limit;
	}

	public int read() throws IOException {
		if (mLeft <= 0) {
			return -1;
		}
		int value = super.read();
		if (value != -1) {
			mLeft--;
		}
		return value;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (mLeft <= 0) {
			return -1;
		}
		int count = super.read(buffer, offset, Math.min(length, mLeft));
		if (count > 0) {
			mLeft -= count;
		}
		return count;
	}

	public int available() throws IOException {
		return Math.min(super.available(), mLeft);
	}
}
