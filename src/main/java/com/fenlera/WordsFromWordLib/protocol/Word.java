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
 * All three fields are required, so there are no has-flags. A Word can only be built with word,
 * source and add_time all set.
 */
public final class Word extends AbstractOutputWriter {
    private final static int fieldNumberWord = 1;
    private final static int fieldNumberSource = 2;
    private final static int fieldNumberAdd_time = 3;
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
        
    private final String word;
    private final int source;
    private final long add_time;
    
    public static Builder newBuilder() {
        return new Builder();
    }
    
    private Word(Builder builder) {
        // The message reports each required field as true or false, so it shows exactly which ones
        // were missing.
        if (!builder.hasWord || !builder.hasSource || !builder.hasAdd_time) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
                    " word:" + builder.hasWord +
                    " source:" + builder.hasSource +
                    " add_time:" + builder.hasAdd_time);
        }
        word = builder.word;
        source = builder.source;
        add_time = builder.add_time;
    }
    
    public String getWord() {
        return word;
    }
    
    public int getSource() {
        return source;
    }
    
    public long getAdd_time() {
        return add_time;
    }
    
    /**
     * Return a formatted string with the name of the class, the field names and values
     */
    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        
        retValue += "word = " + word + "   ";
        retValue += "source = " + source + "   ";
        retValue += "add_time = " + add_time + "   ";
        return retValue + ")";
    }
    
    /**
     * Returns the size of the message when encoded
     */
    public int computeSize() {
        int totalSize = 0;
        
        // Every field is always counted, just as writeFields always writes all three, so the
        // computed size equals the bytes written.
        totalSize += ComputeSizeUtil.computeStringSize(fieldNumberWord, word);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberSource, source);
        totalSize += ComputeSizeUtil.computeLongSize(fieldNumberAdd_time, add_time);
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
        output.writeString(fieldNumberWord, word);
        output.writeInt(fieldNumberSource, source);
        output.writeLong(fieldNumberAdd_time, add_time);
    }

    /**
     * Reads a Word from the given InputReader, skipping unknown fields
     */
    static Word parseFields(InputReader input) throws IOException {
        int readFieldNumber = getNextFieldNumber(input);
        Builder builder = Word.newBuilder();
        
        while (readFieldNumber > 0) {
            if (!populateBuilderWithField(input, builder, readFieldNumber)) {
                // An unknown field number is passed back to the reader to consume, so the next tag
                // is read from the right place.
                input.getPreviousTagDataTypeAndReadContent();
            }
            readFieldNumber = getNextFieldNumber(input);
        }        
        
        // Throws if any of the three required fields was missing from the input.
        return builder.build();
    }

    static int getNextFieldNumber(InputReader input) throws IOException {
        return input.getNextFieldNumber();
    }
    
    /**
     * Also used by WordsResponse to fill a Word from its nested bytes, where a false return ends
     * the loop that reads those bytes.
     */
    static boolean populateBuilderWithField(InputReader input, Builder builder, int readFieldNumber) throws IOException {
        boolean tagFound = true;
        
        // A repeated field number overwrites the earlier value.
        switch (readFieldNumber) {
        case fieldNumberWord:
            builder.setWord(input.readString(fieldNumberWord));
            break;
        case fieldNumberSource:
            builder.setSource(input.readInt(fieldNumberSource));
            break;
        case fieldNumberAdd_time:
            builder.setAdd_time(input.readLong(fieldNumberAdd_time));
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
        // This handler is not used for a Word read inside a WordsResponse; that path passes
        // WordsResponse's own handler.
        Word.unknownTagHandler = unknownTagHandler;
    }
    
    /**
     * Create a Word message object from a byte array
     * @param data The serialized Word object in a byte array
     * @return The Word object parsed from the given byte array
     */
    public static Word parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }
    
    /**
     * Create a Word message object from InputStream
     * @param inputStream The serialized Word object in an InputStream
     * @return The Word object parsed from the given InputStream
     */
    public static Word parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }
    
    /**
     * Create a Word message object from a length-delimited InputStream
     * @param inputStream The serialized Word object in an InputStream
     * @return The Word object parsed from the given InputStream
     */
    public static Word parseDelimitedFrom(InputStream inputStream) throws IOException {
        // The reader is limited to the length read from the prefix, leaving later bytes in the
        // stream.
        int delimitedLength = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, delimitedLength), unknownTagHandler));
    }

    /**
     * Builder class used to populate a Word message object. Use the build() method to create the new Word
     * object
     */
    public static class Builder {
        private String word;
        private boolean hasWord = false;
        private int source;
        private boolean hasSource = false;
        private long add_time;
        private boolean hasAdd_time = false;
        
        private Builder() {}
        
        public Builder setWord(String word) {
            this.word = word;
            hasWord = true;
            return this;
        }
        
        public Builder setSource(int source) {
            this.source = source;
            hasSource = true;
            return this;
        }
        
        public Builder setAdd_time(long add_time) {
            this.add_time = add_time;
            hasAdd_time = true;
            return this;
        }
        
        public Word build() {
            return new Word(this);
        }
    }
}
