/*
 * Small replacement for the protobuf runtime the protocol messages were generated for (no registry
 * serves it): only the members they call. The wire encoding is handed on to protobuf-java.
 */
package net.jarlehansen.protobuf.javame.output;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.Vector;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;

public class OutputWriter {

	private final CodedOutputStream mOutput;

	public OutputWriter(CodedOutputStream output) {
		mOutput = output;
	}

	public void writeString(int fieldNumber, String value) throws IOException {
		mOutput.writeString(fieldNumber, value);
	}

	public void writeInt(int fieldNumber, int value) throws IOException {
		mOutput.writeInt32(fieldNumber, value);
	}

	public void writeLong(int fieldNumber, long value) throws IOException {
		mOutput.writeInt64(fieldNumber, value);
	}

	/**
	 * Writes the tag and size of a nested message; the caller writes its fields next.
	 */
	public void writeMessage(int fieldNumber, int messageSize) throws IOException {
		mOutput.writeTag(fieldNumber, WireFormat.WIRETYPE_LENGTH_DELIMITED);
		mOutput.writeUInt32NoTag(messageSize);
	}

	/**
	 * Writes a repeated field of nested messages, one framed message per element.
	 */
	public void writeList(int fieldNumber, int dataType, Vector list) throws IOException {
		for (int i = 0; i < list.size(); i++) {
			AbstractOutputWriter element = (AbstractOutputWriter) list.elementAt(i);
			writeMessage(fieldNumber, element.computeSize());
			element.writeFields(this);
		}
	}
}
