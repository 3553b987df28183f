/*
 * Small replacement for the protobuf runtime the protocol messages were generated for (no registry
 * serves it): only the members they call. The wire encoding is handed on to protobuf-java.
 */
package net.jarlehansen.protobuf.javame;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.io.OutputStream;

import net.jarlehansen.protobuf.javame.output.OutputWriter;

public abstract class AbstractOutputWriter {

	public abstract int computeSize();

	public abstract void writeFields(OutputWriter writer) throws IOException;

	/**
	 * Writes the size of the message as a varint, then the message.
	 */
	public void writeDelimitedTo(OutputStream out) throws IOException {
		CodedOutputStream output = CodedOutputStream.newInstance(out);
		output.writeUInt32NoTag(computeSize());
		writeFields(new OutputWriter(output));
		output.flush();
	}
}
