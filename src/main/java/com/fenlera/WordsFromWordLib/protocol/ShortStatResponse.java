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

/**
 * Message with one required field, source_word, and two optional ones. Each optional value is
 * paired with a has-flag because a default such as null or 0 cannot tell "unset" apart from "set
 * to that value".
 */
public final class ShortStatResponse extends AbstractOutputWriter {
    private final static int fieldNumberSource_word = 1;
    private final static int fieldNumberBegin_time = 2;
    private final static int fieldNumberPlayed_time = 3;
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
        
    private final String source_word;
    private final String begin_time;
    private final boolean hasBegin_time;
    private final long played_time;
    private final boolean hasPlayed_time;
    
    public static Builder newBuilder() {
        return new Builder();
    }
    
    private ShortStatResponse(Builder builder) {
        // Only source_word is checked. begin_time and played_time may be absent, and their getters
        // then return null and 0.
        if (!builder.hasSource_word) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
                    " source_word:" + builder.hasSource_word);
        }
        source_word = builder.source_word;
        begin_time = builder.begin_time;
        hasBegin_time = builder.hasBegin_time;
        played_time = builder.played_time;
        hasPlayed_time = builder.hasPlayed_time;
    }
    
    public String getSource_word() {
        return source_word;
    }
    
    public String getBegin_time() {
        return begin_time;
    }
    
    public boolean hasBegin_time() {
        return hasBegin_time;
    }
    
    public long getPlayed_time() {
        return played_time;
    }
    
    public boolean hasPlayed_time() {
        return hasPlayed_time;
    }
    
    /**
     * Return a formatted string with the name of the class, the field names and values
     */
    public String toString() {
        // Unset optional fields are left out of the text.
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        
        retValue += "source_word = " + source_word + "   ";
        if (hasBegin_time) {
            retValue += "begin_time = " + begin_time + "   ";
        }
        if (hasPlayed_time) {
            retValue += "played_time = " + played_time + "   ";
        }
        return retValue + ")";
    }
    
    /**
     * Returns the size of the message when encoded
     */
    public int computeSize() {
        int totalSize = 0;
        
        totalSize += ComputeSizeUtil.computeStringSize(fieldNumberSource_word, source_word);
        // Optional fields count only when set, the same test writeFields uses. If the two ever
        // disagree, a length prefix taken from computeSize will not match the bytes that follow
        // it.
        if (hasBegin_time) {
            totalSize += ComputeSizeUtil.computeStringSize(fieldNumberBegin_time, begin_time);
        }
        if (hasPlayed_time) {
            totalSize += ComputeSizeUtil.computeLongSize(fieldNumberPlayed_time, played_time);
        }
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    /**
     * None of this message's fields is a nested message, so this always adds 0.
     */
    private int computeNestedMessageSize() {
        int messageSize = 0;
        
        return messageSize;
    }
    
    /**
     * Writes the set fields of this message to the given OutputWriter
     */
    public void writeFields(OutputWriter output) throws IOException {
        output.writeString(fieldNumberSource_word, source_word);
        if (hasBegin_time) {
            output.writeString(fieldNumberBegin_time, begin_time);
        }
        if (hasPlayed_time) {
            output.writeLong(fieldNumberPlayed_time, played_time);
        }
    }

    /**
     * Reads a ShortStatResponse from the given InputReader, skipping unknown fields
     */
    static ShortStatResponse parseFields(InputReader input) throws IOException {
        int readFieldNumber = getNextFieldNumber(input);
        Builder builder = ShortStatResponse.newBuilder();
        
        // Parsing continues only while the reader yields a positive field number.
        while (readFieldNumber > 0) {
            // An unknown field number is handed back to the reader to consume its content, so the
            // next read starts at the following tag.
            if (!populateBuilderWithField(input, builder, readFieldNumber)) {
                input.getPreviousTagDataTypeAndReadContent();
            }
            readFieldNumber = getNextFieldNumber(input);
        }        
        
        // Throws UninitializedMessageException if source_word never appeared in the input, even
        // when the bytes are otherwise well formed.
        return builder.build();
    }

    static int getNextFieldNumber(InputReader input) throws IOException {
        return input.getNextFieldNumber();
    }
    
    /**
     * Returns false for any field number this message does not define and leaves that content
     * unread for the caller. If a field repeats, the later value overwrites the earlier one.
     */
    static boolean populateBuilderWithField(InputReader input, Builder builder, int readFieldNumber) throws IOException {
        boolean tagFound = true;
        
        switch (readFieldNumber) {
        case fieldNumberSource_word:
            builder.setSource_word(input.readString(fieldNumberSource_word));
            break;
        case fieldNumberBegin_time:
            builder.setBegin_time(input.readString(fieldNumberBegin_time));
            break;
        case fieldNumberPlayed_time:
            builder.setPlayed_time(input.readLong(fieldNumberPlayed_time));
            break;
        default:
            tagFound = false;
        }
        return tagFound;
    }
    
    /**
     * Set an custom unknownTagHandler. The UnknownTagHandler handles all fields encountered during parsing for which no matching
     * field tag could be found in the specification
     * @param unknownTagHandler The custom UnknownTagHandler
     */
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        // The handler is static, so it applies to every later parse of this type, not to a single
        // call.
        ShortStatResponse.unknownTagHandler = unknownTagHandler;
    }
    
    /**
     * Create a ShortStatResponse message object from a byte array
     * @param data The serialized ShortStatResponse object in a byte array
     * @return The ShortStatResponse object parsed from the given byte array
     */
    public static ShortStatResponse parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }
    
    /**
     * Create a ShortStatResponse message object from InputStream
     * @param inputStream The serialized ShortStatResponse object in an InputStream
     * @return The ShortStatResponse object parsed from the given InputStream
     */
    public static ShortStatResponse parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }
    
    /**
     * Create a ShortStatResponse message object from a length-delimited InputStream
     * @param inputStream The serialized ShortStatResponse object in an InputStream
     * @return The ShortStatResponse object parsed from the given InputStream
     */
    public static ShortStatResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
        // The length prefix is read first and the reader is then limited to that many bytes, so
        // anything after this message stays in the stream.
        int delimitedLength = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, delimitedLength), unknownTagHandler));
    }

    /**
     * Builder class used to populate a ShortStatResponse message object. Use the build() method to create the new ShortStatResponse
     * object
     */
    public static class Builder {
        private String source_word;
        private boolean hasSource_word = false;
        private String begin_time;
        private boolean hasBegin_time = false;
        private long played_time;
        private boolean hasPlayed_time = false;
        
        private Builder() {}
        
        public Builder setSource_word(String source_word) {
            this.source_word = source_word;
            // The flag is set even when the value is null, and build() then accepts it as present.
            hasSource_word = true;
            return this;
        }
        
        public Builder setBegin_time(String begin_time) {
            this.begin_time = begin_time;
            hasBegin_time = true;
            return this;
        }
        
        public Builder setPlayed_time(long played_time) {
            this.played_time = played_time;
            hasPlayed_time = true;
            return this;
        }
        
        public ShortStatResponse build() {
            return new ShortStatResponse(this);
        }
    }
}
