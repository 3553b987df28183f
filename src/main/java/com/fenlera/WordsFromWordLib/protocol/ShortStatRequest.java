/*
 * Holds a request carrying one word as a protocol-buffer message with a single required string,
 * source_word, at field 1. Builder records the word with a presence flag, and the private
 * constructor throws UninitializedMessageException if the word was never set, which is also how
 * parsing input without field 1 fails. computeSize and writeFields cover that one field. Parsing
 * runs parseFrom or parseDelimitedFrom, then parseFields, then populateBuilderWithField, which
 * Request also calls directly to fill its nested short_stat part.
 */
package com.fenlera.WordsFromWordLib.protocol;

import java.io.IOException;
import java.io.InputStream;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

@SuppressWarnings({"all"})
public final class ShortStatRequest extends AbstractOutputWriter {
	private static final int fieldNumberSource_word = 1;
	private final String source_word;

	// Shared by all parses of this class; setUnknownTagHandler replaces it for every later parse.
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public static Builder newBuilder() {
		return new Builder();
	}

	// Checked before copying, so no instance exists without a word.
	private ShortStatRequest(Builder builder) {
		if (!builder.hasSource_word) {
			throw new UninitializedMessageException(
					"Not all required fields were included (false = not included in message), " + " source_word:"
							+ builder.hasSource_word);
		}
		this.source_word = builder.source_word;
	}

	public String getSource_word() {
		return source_word;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "source_word = " + source_word + "   ";
		retValue += ")";
		return retValue;
	}

	// The size is the string field's tag, length prefix and encoded bytes as given by
	// computeStringSize. The nested part adds 0 because there are no nested fields.
	public int computeSize() {
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberSource_word, source_word);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int messageSize = 0;
		return messageSize;
	}

	// Must write exactly what computeSize counted, since an enclosing Request writes that count as
	// this message's length before calling here.
	public void writeFields(OutputWriter outputWriter) throws IOException {
		outputWriter.writeString(fieldNumberSource_word, source_word);
	}

	// An input with no fields, or only unknown ones, reaches build without source_word and throws.
	static ShortStatRequest parseFields(InputReader inputReader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(inputReader);
		ShortStatRequest.Builder builder = newBuilder();

		while (nextFieldNumber > 0) {
			if (!populateBuilderWithField(inputReader, builder, nextFieldNumber)) {
				inputReader.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(inputReader);
		}

		return builder.build();
	}

	static int getNextFieldNumber(InputReader inputReader) throws IOException {
		return inputReader.getNextFieldNumber();
	}

	// Returns false for any field other than 1. Request's inner loop relies on that to stop at the
	// end of this message's bytes, where the end-of-data value also falls into the default branch.
	static boolean populateBuilderWithField(InputReader inputReader, ShortStatRequest.Builder builder,
			int fieldNumber) throws IOException {
		boolean fieldFound = true;
		switch (fieldNumber) {
		case fieldNumberSource_word:
			// A repeated field 1 replaces the earlier word.
			builder.setSource_word(inputReader.readString(fieldNumber));
			break;
		default:
			fieldFound = false;
			break;
		}

		return fieldFound;
	}

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		ShortStatRequest.unknownTagHandler = unknownTagHandler;
	}

	public static ShortStatRequest parseFrom(byte[] data) throws IOException {
		InputReader inputReader = new InputReader(data, unknownTagHandler);
		return parseFields(inputReader);
	}

	public static ShortStatRequest parseFrom(InputStream inputStream) throws IOException {
		InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
		return parseFields(inputReader);
	}

	// Parses only the number of bytes given by the length prefix, leaving the rest of the stream
	// for later reads.
	public static ShortStatRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		InputReader inputReader = new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler);
		return parseFields(inputReader);
	}

	public static class Builder {
		private String source_word;
		private boolean hasSource_word = false;

		private Builder() {
		}

		/**
		 * Each call replaces the earlier word; build needs at least one call.
		 */
		public Builder setSource_word(String source_word) {
			this.source_word = source_word;
			this.hasSource_word = true;
			return this;
		}

		public ShortStatRequest build() {
			return new ShortStatRequest(this);
		}
	}
}
