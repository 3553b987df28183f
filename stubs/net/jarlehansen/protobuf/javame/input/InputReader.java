/*
 * Small replacement for the protobuf runtime the protocol messages were generated for (no registry
 * serves it): only the members they call. The wire decoding is handed on to protobuf-java.
 */
package net.jarlehansen.protobuf.javame.input;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;

public class InputReader {

	private final CodedInputStream mInput;
	private final UnknownTagHandler mUnknownTagHandler;
	private int mTag = 0;

	public InputReader(byte[] data, UnknownTagHandler unknownTagHandler) {
		mInput = CodedInputStream.newInstance(data);
		mUnknownTagHandler = unknownTagHandler;
	}

	public InputReader(InputStream input, UnknownTagHandler unknownTagHandler) {
		mInput = CodedInputStream.newInstance(input);
		mUnknownTagHandler = unknownTagHandler;
	}

	/**
	 * Reads the next tag and returns its field number, 0 at the end of the input.
	 */
	public int getNextFieldNumber() throws IOException {
		mTag = mInput.readTag();
		return WireFormat.getTagFieldNumber(mTag);
	}

	/**
	 * Skips the value of the field whose tag was read last, after telling the unknown-tag handler.
	 */
	public void getPreviousTagDataTypeAndReadContent() throws IOException {
		mUnknownTagHandler.unknownTag(WireFormat.getTagFieldNumber(mTag));
		mInput.skipField(mTag);
	}

	public String readString(int fieldNumber) throws IOException {
		return mInput.readString();
	}

	public int readInt(int fieldNumber) throws IOException {
		return mInput.readInt32();
	}

	public long readLong(int fieldNumber) throws IOException {
		return mInput.readInt64();
	}

	/**
	 * Reads the nested message whose tag was read last. Each further occurrence of the field is
	 * read when its own tag comes.
	 */
	public Vector readMessages(int fieldNumber) throws IOException {
		Vector messages = new Vector();
		messages.addElement(mInput.readByteArray());
		return messages;
	}
}
