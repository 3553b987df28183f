/*
 * Small replacement for the protobuf runtime the protocol messages were generated for (no registry
 * serves it): reads the varint size that comes before a delimited message.
 */
package net.jarlehansen.protobuf.javame.input;

import com.google.protobuf.CodedInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class DelimitedSizeUtil {

	private DelimitedSizeUtil() {
	}

	/**
	 * Reads byte by byte, so nothing after the size is taken from the stream. The end of the
	 * stream before any byte throws EOFException.
	 */
	public static int readDelimitedSize(InputStream input) throws IOException {
		int firstByte = input.read();
		if (firstByte == -1) {
			throw new EOFException();
		}
		return CodedInputStream.readRawVarint32(firstByte, input);
	}
}
