/*
 * Small replacement for the protobuf runtime the protocol messages were generated for (no registry
 * serves it): only the members they call. The wire encoding is handed on to protobuf-java.
 */
package net.jarlehansen.protobuf.javame;

import com.google.protobuf.CodedOutputStream;

import java.util.Vector;

public final class ComputeSizeUtil {

	private ComputeSizeUtil() {
	}

	public static int computeStringSize(int fieldNumber, String value) {
		return CodedOutputStream.computeStringSize(fieldNumber, value);
	}

	public static int computeIntSize(int fieldNumber, int value) {
		return CodedOutputStream.computeInt32Size(fieldNumber, value);
	}

	public static int computeLongSize(int fieldNumber, long value) {
		return CodedOutputStream.computeInt64Size(fieldNumber, value);
	}

	/**
	 * A nested message: its tag, its size as a varint, and its own bytes.
	 */
	public static int computeMessageSize(int fieldNumber, int messageSize) {
		return CodedOutputStream.computeTagSize(fieldNumber)
				+ CodedOutputStream.computeUInt32SizeNoTag(messageSize) + messageSize;
	}

	/**
	 * A repeated field of nested messages (the only list type the messages use), each element
	 * framed as by computeMessageSize.
	 */
	public static int computeListSize(int fieldNumber, int dataType, Vector list) {
		int size = 0;
		for (int i = 0; i < list.size(); i++) {
			size += computeMessageSize(fieldNumber, ((AbstractOutputWriter) list.elementAt(i)).computeSize());
		}
		return size;
	}
}
