/*
 * Holds one client request as a protocol-buffer message with up to three optional nested parts,
 * handshake, words and short_stat, at field numbers 1 to 3, and turns it into bytes and back.
 * Instances come only from Builder, whose setters store each value with a presence flag; the
 * private constructor copies both, and every size, write and toString step checks the flag before
 * touching the part. computeSize must agree with writeFields, because each nested part is written
 * as a length taken from its own computeSize followed by its fields. Parsing runs parseFrom or
 * parseDelimitedFrom, then parseFields, then populateBuilderWithField, which fills each nested
 * part through that part's own populateBuilderWithField.
 */
package com.fenlera.WordsFromWordLib.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

@SuppressWarnings({"all"})
public final class Request extends AbstractOutputWriter {
	// Wire field numbers. Parsing dispatches on them and writing tags each part with them, so they
	// must match the numbers the other side uses.
	private static final int fieldNumberHandshake = 1;
	private static final int fieldNumberWords = 2;
	private static final int fieldNumberShort_stat = 3;
	private final HandshakeRequest handshake;
	// Presence flag for handshake. When it is false, getHandshake returns the builder's default of
	// null, so callers check hasHandshake first.
	private final boolean hasHandshake;
	private final WordsRequest words;
	private final boolean hasWords;
	private final ShortStatRequest short_stat;
	private final boolean hasShort_stat;

	// Shared by every parse of this class, including the inner readers made for nested parts in
	// populateBuilderWithField. setUnknownTagHandler replaces it for all later parses.
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public static Builder newBuilder() {
		return new Builder();
	}

	private Request(Builder builder) {
		this.handshake = builder.handshake;
		this.hasHandshake = builder.hasHandshake;
		this.words = builder.words;
		this.hasWords = builder.hasWords;
		this.short_stat = builder.short_stat;
		this.hasShort_stat = builder.hasShort_stat;
	}

	public HandshakeRequest getHandshake() {
		return handshake;
	}

	public boolean hasHandshake() {
		return hasHandshake;
	}

	public WordsRequest getWords() {
		return words;
	}

	public boolean hasWords() {
		return hasWords;
	}

	public ShortStatRequest getShort_stat() {
		return short_stat;
	}

	public boolean hasShort_stat() {
		return hasShort_stat;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		if (hasHandshake) {
			retValue += "handshake = " + handshake + "   ";
		}
		if (hasWords) {
			retValue += "words = " + words + "   ";
		}
		if (hasShort_stat) {
			retValue += "short_stat = " + short_stat + "   ";
		}
		retValue += ")";
		return retValue;
	}

	// Only nested parts contribute, so a request with no part set has size 0 and writeFields
	// writes nothing.
	public int computeSize() {
		int totalSize = 0;
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	// Each set part adds its tag, a length prefix and its body. For example, a handshake whose own
	// computeSize is 10 adds one tag byte for field 1, one length byte and 10 body bytes, 12 in
	// all under the wire format.
	private int computeNestedMessageSize() {
		int messageSize = 0;
		if (hasHandshake) {
			messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberHandshake, handshake.computeSize());
		}
		if (hasWords) {
			messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberWords, words.computeSize());
		}
		if (hasShort_stat) {
			messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberShort_stat, short_stat.computeSize());
		}
		return messageSize;
	}

	// Parts are written in ascending field order. writeMessage emits the tag and the length, and
	// the nested writeFields then has to emit exactly that many bytes, so each nested type's
	// computeSize and writeFields must agree.
	public void writeFields(OutputWriter outputWriter) throws IOException {
		if (hasHandshake) {
			outputWriter.writeMessage(fieldNumberHandshake, handshake.computeSize());
			handshake.writeFields(outputWriter);
		}
		if (hasWords) {
			outputWriter.writeMessage(fieldNumberWords, words.computeSize());
			words.writeFields(outputWriter);
		}
		if (hasShort_stat) {
			outputWriter.writeMessage(fieldNumberShort_stat, short_stat.computeSize());
			short_stat.writeFields(outputWriter);
		}
	}

	// Reads tags until getNextFieldNumber returns 0 or less, which marks the end of the input. An
	// empty input gives a Request with no part set.
	static Request parseFields(InputReader inputReader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(inputReader);
		Request.Builder builder = newBuilder();

		while (nextFieldNumber > 0) {
			// For a field number this class does not handle, the reader reads the content of the
			// tag it just returned. The next getNextFieldNumber call then starts at the following
			// field.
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

	// Returns false only for field numbers outside 1 to 3. parseFields uses that to skip unknown
	// fields.
	static boolean populateBuilderWithField(InputReader inputReader, Request.Builder builder, int fieldNumber)
			throws IOException {
		boolean fieldFound = true;
		switch (fieldNumber) {
		case fieldNumberHandshake:
			// readMessages yields the raw bytes of each nested message under this field, and each
			// is built in turn and passed to setHandshake. When field 1 occurs twice, the second
			// occurrence replaces the first.
			Vector handshakeMessages = inputReader.readMessages(fieldNumberHandshake);
			for (int index = 0; index < handshakeMessages.size(); index++) {
				byte[] eachBinData = (byte[]) handshakeMessages.elementAt(index);
				HandshakeRequest.Builder builderHandshake = HandshakeRequest.newBuilder();
				InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

				// The loop goes on while HandshakeRequest.populateBuilderWithField reports a
				// handled field. It stops at the first field number it does not handle, including
				// the end-of-data value, so an unknown field ends the nested message instead of
				// being skipped.
				boolean endOfMessage = true;
				while (endOfMessage) {
					endOfMessage = HandshakeRequest.populateBuilderWithField(innerInputReader, builderHandshake,
							getNextFieldNumber(innerInputReader));
				}
				eachBinData = null;
				builder.setHandshake(builderHandshake.build());
			}
			break;
		case fieldNumberWords:
			// Same pattern as the handshake case, with WordsRequest filling each occurrence and
			// the last one kept.
			Vector wordsMessages = inputReader.readMessages(fieldNumberWords);
			for (int index = 0; index < wordsMessages.size(); index++) {
				byte[] eachBinData = (byte[]) wordsMessages.elementAt(index);
				WordsRequest.Builder builderWords = WordsRequest.newBuilder();
				InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

				boolean endOfMessage = true;
				while (endOfMessage) {
					endOfMessage = WordsRequest.populateBuilderWithField(innerInputReader, builderWords,
							getNextFieldNumber(innerInputReader));
				}
				eachBinData = null;
				builder.setWords(builderWords.build());
			}
			break;
		case fieldNumberShort_stat:
			// Same pattern again for ShortStatRequest; its populateBuilderWithField returns false
			// for anything but field 1, which ends each inner loop.
			Vector short_statMessages = inputReader.readMessages(fieldNumberShort_stat);
			for (int index = 0; index < short_statMessages.size(); index++) {
				byte[] eachBinData = (byte[]) short_statMessages.elementAt(index);
				ShortStatRequest.Builder builderShort_stat = ShortStatRequest.newBuilder();
				InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

				boolean endOfMessage = true;
				while (endOfMessage) {
					endOfMessage = ShortStatRequest.populateBuilderWithField(innerInputReader, builderShort_stat,
							getNextFieldNumber(innerInputReader));
				}
				eachBinData = null;
				builder.setShort_stat(builderShort_stat.build());
			}
			break;
		default:
			fieldFound = false;
			break;
		}

		return fieldFound;
	}

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		Request.unknownTagHandler = unknownTagHandler;
	}

	// Reads fields until the input reports no further field, so the bytes must hold exactly one
	// Request.
	public static Request parseFrom(byte[] data) throws IOException {
		InputReader inputReader = new InputReader(data, unknownTagHandler);
		return parseFields(inputReader);
	}

	public static Request parseFrom(InputStream inputStream) throws IOException {
		InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
		return parseFields(inputReader);
	}

	// Reads a length prefix first, then parses only that many bytes through DelimitedInputStream,
	// so several delimited messages can follow one another on the same stream.
	public static Request parseDelimitedFrom(InputStream inputStream) throws IOException {
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		InputReader inputReader = new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler);
		return parseFields(inputReader);
	}

	// Mutable collector used both by callers and by populateBuilderWithField. Each setter also
	// sets the matching flag, and every build call returns a new Request with the current values.
	public static class Builder {
		private HandshakeRequest handshake;
		private boolean hasHandshake = false;
		private WordsRequest words;
		private boolean hasWords = false;
		private ShortStatRequest short_stat;
		private boolean hasShort_stat = false;

		private Builder() {
		}

		public Builder setHandshake(HandshakeRequest handshake) {
			this.handshake = handshake;
			this.hasHandshake = true;
			return this;
		}

		public Builder setWords(WordsRequest words) {
			this.words = words;
			this.hasWords = true;
			return this;
		}

		public Builder setShort_stat(ShortStatRequest short_stat) {
			this.short_stat = short_stat;
			this.hasShort_stat = true;
			return this;
		}

		public Request build() {
			return new Request(this);
		}
	}
}
