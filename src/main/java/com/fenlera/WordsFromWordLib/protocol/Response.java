/*
 * Holds one server reply as a protocol-buffer message: a required integer response_status at field
 * 1, plus optional nested handshake, words and short_stat parts at fields 2 to 4. Builder collects
 * values with presence flags, and the private constructor rejects a builder without a status, so
 * both hand-built and parsed replies always carry one. computeSize and writeFields walk the same
 * fields in the same order, with each nested length coming from that part's computeSize. Parsing
 * runs parseFrom or parseDelimitedFrom, then parseFields, then populateBuilderWithField, which
 * delegates nested parts to their own populateBuilderWithField; ResponseStatus names the status
 * codes.
 */
package com.fenlera.WordsFromWordLib.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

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
public final class Response extends AbstractOutputWriter {
	// Wire field numbers. The status occupies 1, so the nested parts sit one number higher than in
	// Request.
	private static final int fieldNumberResponse_status = 1;
	private static final int fieldNumberHandshake = 2;
	private static final int fieldNumberWords = 3;
	private static final int fieldNumberShort_stat = 4;
	// No presence flag is kept for the status because the constructor refuses to run without it.
	private final int response_status;
	private final HandshakeResponse handshake;
	private final boolean hasHandshake;
	private final WordsResponse words;
	private final boolean hasWords;
	private final ShortStatResponse short_stat;
	private final boolean hasShort_stat;

	// Shared by every parse of this class, including the inner readers built for nested parts.
	// setUnknownTagHandler swaps it for all later parses.
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public static Builder newBuilder() {
		return new Builder();
	}

	// Throws UninitializedMessageException when setResponse_status was never called. For example,
	// parsing bytes that hold only a words part fails here inside build, after all fields have
	// been read.
	private Response(Builder builder) {
		if (!builder.hasResponse_status) {
			throw new UninitializedMessageException(
					"Not all required fields were included (false = not included in message), " + " response_status:"
							+ builder.hasResponse_status);
		}
		this.response_status = builder.response_status;
		this.handshake = builder.handshake;
		this.hasHandshake = builder.hasHandshake;
		this.words = builder.words;
		this.hasWords = builder.hasWords;
		this.short_stat = builder.short_stat;
		this.hasShort_stat = builder.hasShort_stat;
	}

	public int getResponse_status() {
		return response_status;
	}

	public HandshakeResponse getHandshake() {
		return handshake;
	}

	public boolean hasHandshake() {
		return hasHandshake;
	}

	public WordsResponse getWords() {
		return words;
	}

	public boolean hasWords() {
		return hasWords;
	}

	public ShortStatResponse getShort_stat() {
		return short_stat;
	}

	public boolean hasShort_stat() {
		return hasShort_stat;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		// The status is printed as its raw number; ResponseStatus.getStringValue gives the name.
		retValue += "response_status = " + response_status + "   ";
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

	// The status is always counted, even when it is 0, so it takes bytes in every reply. For field
	// 1 and value 0 that is one tag byte plus one value byte.
	public int computeSize() {
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberResponse_status, response_status);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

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

	// Writes the status first, then each set part as tag, a length from its computeSize, and its
	// fields. The bytes written here must add up to what computeSize reports.
	public void writeFields(OutputWriter outputWriter) throws IOException {
		outputWriter.writeInt(fieldNumberResponse_status, response_status);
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

	// Unknown top-level fields are skipped. A reply with no status field still reaches build and
	// throws there.
	static Response parseFields(InputReader inputReader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(inputReader);
		Response.Builder builder = newBuilder();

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

	static boolean populateBuilderWithField(InputReader inputReader, Response.Builder builder, int fieldNumber)
			throws IOException {
		boolean fieldFound = true;
		switch (fieldNumber) {
		case fieldNumberResponse_status:
			// readInt reads the value of the tag just returned. A repeated status field overwrites
			// the earlier value.
			builder.setResponse_status(inputReader.readInt(fieldNumber));
			break;
		case fieldNumberHandshake:
			// Each occurrence of field 2 is built separately, and setHandshake keeps the last one.
			// The inner reader uses this class's unknownTagHandler, not HandshakeResponse's.
			Vector handshakeMessages = inputReader.readMessages(fieldNumberHandshake);
			for (int index = 0; index < handshakeMessages.size(); index++) {
				byte[] eachBinData = (byte[]) handshakeMessages.elementAt(index);
				HandshakeResponse.Builder builderHandshake = HandshakeResponse.newBuilder();
				InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

				// Stops at the first field number HandshakeResponse does not handle, including the
				// end-of-data value, so an unknown field inside the nested message ends it there.
				boolean endOfMessage = true;
				while (endOfMessage) {
					endOfMessage = HandshakeResponse.populateBuilderWithField(innerInputReader, builderHandshake,
							getNextFieldNumber(innerInputReader));
				}
				eachBinData = null;
				builder.setHandshake(builderHandshake.build());
			}
			break;
		case fieldNumberWords:
			// Same pattern as the handshake case, with WordsResponse and field 3.
			Vector wordsMessages = inputReader.readMessages(fieldNumberWords);
			for (int index = 0; index < wordsMessages.size(); index++) {
				byte[] eachBinData = (byte[]) wordsMessages.elementAt(index);
				WordsResponse.Builder builderWords = WordsResponse.newBuilder();
				InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

				boolean endOfMessage = true;
				while (endOfMessage) {
					endOfMessage = WordsResponse.populateBuilderWithField(innerInputReader, builderWords,
							getNextFieldNumber(innerInputReader));
				}
				eachBinData = null;
				builder.setWords(builderWords.build());
			}
			break;
		case fieldNumberShort_stat:
			// Same pattern with ShortStatResponse and field 4.
			Vector short_statMessages = inputReader.readMessages(fieldNumberShort_stat);
			for (int index = 0; index < short_statMessages.size(); index++) {
				byte[] eachBinData = (byte[]) short_statMessages.elementAt(index);
				ShortStatResponse.Builder builderShort_stat = ShortStatResponse.newBuilder();
				InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

				boolean endOfMessage = true;
				while (endOfMessage) {
					endOfMessage = ShortStatResponse.populateBuilderWithField(innerInputReader, builderShort_stat,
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
		Response.unknownTagHandler = unknownTagHandler;
	}

	public static Response parseFrom(byte[] data) throws IOException {
		InputReader inputReader = new InputReader(data, unknownTagHandler);
		return parseFields(inputReader);
	}

	public static Response parseFrom(InputStream inputStream) throws IOException {
		InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
		return parseFields(inputReader);
	}

	// Reads the length prefix, then limits parsing to that many bytes, so the stream can carry
	// further messages afterwards.
	public static Response parseDelimitedFrom(InputStream inputStream) throws IOException {
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		InputReader inputReader = new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler);
		return parseFields(inputReader);
	}

	// Status codes carried in response_status; getStringValue maps a code back to its constant
	// name.
	public static class ResponseStatus {
		public static int OK = 0;
		public static int INTERNAL_SERVER_ERROR = 1;
		public static int INVALID_CLIENT_LANGUAGE = 2;
		public static int UNEXPECTED_CLIENT_VERSION = 3;
		public static int SOURCE_WORD_NOT_AVAILABLE = 4;

		/**
		 * Matches the literal values 0 to 4 rather than the fields above, so the two must be
		 * changed together. Any other value, such as 5 or -1, gives an empty string.
		 */
		public static String getStringValue(int value) {
			String retValue;
			switch (value) {
			case 0:
				retValue = "OK";
				break;
			case 1:
				retValue = "INTERNAL_SERVER_ERROR";
				break;
			case 2:
				retValue = "INVALID_CLIENT_LANGUAGE";
				break;
			case 3:
				retValue = "UNEXPECTED_CLIENT_VERSION";
				break;
			case 4:
				retValue = "SOURCE_WORD_NOT_AVAILABLE";
				break;
			default:
				retValue = "";
				break;
			}

			return retValue;
		}
	}

	// Starts with every flag false. Only setResponse_status is needed before build; the other
	// setters are optional.
	public static class Builder {
		private int response_status;
		private boolean hasResponse_status = false;
		private HandshakeResponse handshake;
		private boolean hasHandshake = false;
		private WordsResponse words;
		private boolean hasWords = false;
		private ShortStatResponse short_stat;
		private boolean hasShort_stat = false;

		private Builder() {
		}

		public Builder setResponse_status(int response_status) {
			this.response_status = response_status;
			this.hasResponse_status = true;
			return this;
		}

		public Builder setHandshake(HandshakeResponse handshake) {
			this.handshake = handshake;
			this.hasHandshake = true;
			return this;
		}

		public Builder setWords(WordsResponse words) {
			this.words = words;
			this.hasWords = true;
			return this;
		}

		public Builder setShort_stat(ShortStatResponse short_stat) {
			this.short_stat = short_stat;
			this.hasShort_stat = true;
			return this;
		}

		public Response build() {
			return new Response(this);
		}
	}
}
