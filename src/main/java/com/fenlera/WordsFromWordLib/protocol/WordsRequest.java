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
 * Message with a single required field, source_word. It has no optional or nested fields.
 */
public final class WordsRequest extends AbstractOutputWriter {
    private final static int fieldNumberSource_word = 1;
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
        
    private final String source_word;
    
    public static Builder newBuilder() {
        return new Builder();
    }
    
    private WordsRequest(Builder builder) {
        if (!builder.hasSource_word) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
                    " source_word:" + builder.hasSource_word);
        }
        source_word = builder.source_word;
    }
    
    public String getSource_word() {
        return source_word;
    }
    
    /**
     * Return a formatted string with the name of the class, the field names and values
     */
    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        
        retValue += "source_word = " + source_word + "   ";
        return retValue + ")";
    }
    
    /**
     * Returns the size of the message when encoded
     */
    public int computeSize() {
        int totalSize = 0;
        
        // Only source_word is counted, matching writeFields; computeNestedMessageSize always
        // returns 0 here.
        totalSize += ComputeSizeUtil.computeStringSize(fieldNumberSource_word, source_word);
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int messageSize = 0;
        
        return messageSize;
    }
    
    /**
     * Writes the fields of this message to the given OutputWriter
     */
    public void writeFields(OutputWriter output) throws IOException {
        output.writeString(fieldNumberSource_word, source_word);
    }

    /**
     * Reads a WordsRequest from the given InputReader, skipping unknown fields
     */
    static WordsRequest parseFields(InputReader input) throws IOException {
        int readFieldNumber = getNextFieldNumber(input);
        Builder builder = WordsRequest.newBuilder();
        
        // Reading continues only while the reader yields a positive field number.
        while (readFieldNumber > 0) {
            if (!populateBuilderWithField(input, builder, readFieldNumber)) {
                // The content of an unknown field is consumed so the next tag is read from its
                // start.
                input.getPreviousTagDataTypeAndReadContent();
            }
            readFieldNumber = getNextFieldNumber(input);
        }        
        
        // Throws UninitializedMessageException if source_word was not in the input. Empty input
        // therefore fails instead of giving an empty request.
        return builder.build();
    }

    static int getNextFieldNumber(InputReader input) throws IOException {
        return input.getNextFieldNumber();
    }
    
    static boolean populateBuilderWithField(InputReader input, Builder builder, int readFieldNumber) throws IOException {
        boolean tagFound = true;
        
        switch (readFieldNumber) {
        case fieldNumberSource_word:
            // If field 1 appears more than once, the last value read is kept.
            builder.setSource_word(input.readString(fieldNumberSource_word));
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
        // The handler is static and applies to every later parse of this type.
        WordsRequest.unknownTagHandler = unknownTagHandler;
    }
    
    /**
     * Create a WordsRequest message object from a byte array
     * @param data The serialized WordsRequest object in a byte array
     * @return The WordsRequest object parsed from the given byte array
     */
    public static WordsRequest parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }
    
    /**
     * Create a WordsRequest message object from InputStream
     * @param inputStream The serialized WordsRequest object in an InputStream
     * @return The WordsRequest object parsed from the given InputStream
     */
    public static WordsRequest parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }
    
    /**
     * Create a WordsRequest message object from a length-delimited InputStream
     * @param inputStream The serialized WordsRequest object in an InputStream
     * @return The WordsRequest object parsed from the given InputStream
     */
    public static WordsRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
        // The length prefix bounds the reader, so bytes after this message are left in the stream.
        int delimitedLength = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, delimitedLength), unknownTagHandler));
    }

    /**
     * Builder class used to populate a WordsRequest message object. Use the build() method to create the new WordsRequest
     * object
     */
    public static class Builder {
        private String source_word;
        private boolean hasSource_word = false;
        
        private Builder() {}
        
        public Builder setSource_word(String source_word) {
            // The has-flag is set even for a null value, and build() then treats the field as
            // present.
            this.source_word = source_word;
            hasSource_word = true;
            return this;
        }
        
        public WordsRequest build() {
            return new WordsRequest(this);
        }
    }
}
