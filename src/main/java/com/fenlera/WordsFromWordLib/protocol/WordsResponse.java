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

/**
 * source_word is required. words holds Word messages in an untyped Vector and is empty, not null,
 * when nothing was set or read.
 */
public final class WordsResponse extends AbstractOutputWriter {
    private final static int fieldNumberSource_word = 1;
    private final static int fieldNumberWords = 2;
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
        
    private final String source_word;
    private final Vector words;
    
    public static Builder newBuilder() {
        return new Builder();
    }
    
    private WordsResponse(Builder builder) {
        if (!builder.hasSource_word) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
                    " source_word:" + builder.hasSource_word);
        }
        source_word = builder.source_word;
        // The Vector is shared with the builder, not copied. Elements added to the builder after
        // build(), or to the Vector returned by getWords, change this message.
        words = builder.words;
    }
    
    public String getSource_word() {
        return source_word;
    }
    
    public Vector getWords() {
        return words;
    }
    
    /**
     * Return a formatted string with the name of the class, the field names and values
     */
    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        
        retValue += "source_word = " + source_word + "   ";
        retValue += "words = " + words + "   ";
        return retValue + ")";
    }
    
    /**
     * Returns the size of the message when encoded
     */
    public int computeSize() {
        int totalSize = 0;
        
        // words is counted in computeNestedMessageSize, not here.
        totalSize += ComputeSizeUtil.computeStringSize(fieldNumberSource_word, source_word);
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int messageSize = 0;
        
        // 8 is the library's data type code for the nested Word messages
        messageSize += ComputeSizeUtil.computeListSize(fieldNumberWords, 8, words);
        return messageSize;
    }
    
    /**
     * Writes the fields of this message to the given OutputWriter
     */
    public void writeFields(OutputWriter output) throws IOException {
        output.writeString(fieldNumberSource_word, source_word);
        output.writeList(fieldNumberWords, 8, words);
    }

    /**
     * Reads a WordsResponse from the given InputReader, skipping unknown fields
     */
    static WordsResponse parseFields(InputReader input) throws IOException {
        int readFieldNumber = getNextFieldNumber(input);
        Builder builder = WordsResponse.newBuilder();
        
        while (readFieldNumber > 0) {
            if (!populateBuilderWithField(input, builder, readFieldNumber)) {
                input.getPreviousTagDataTypeAndReadContent();
            }
            readFieldNumber = getNextFieldNumber(input);
        }        
        
        return builder.build();
    }

    static int getNextFieldNumber(InputReader input) throws IOException {
        return input.getNextFieldNumber();
    }
    
    static boolean populateBuilderWithField(InputReader input, Builder builder, int readFieldNumber) throws IOException {
        boolean tagFound = true;
        
        switch (readFieldNumber) {
        case fieldNumberSource_word:
            builder.setSource_word(input.readString(fieldNumberSource_word));
            break;
        // Unlike source_word, which a later occurrence overwrites, Word elements from each
        // occurrence of this field are appended.
        case fieldNumberWords: {
            // Each nested Word arrives as a raw byte array and is read with its own InputReader.
            Vector vcWords = input.readMessages(fieldNumberWords);
            for (int i = 0; i < vcWords.size(); i++) {
                byte[] eachBinData = (byte[]) vcWords.elementAt(i);
                Word.Builder builderWords = Word.newBuilder();
                // Uses WordsResponse's unknown-tag handler, not the one set on Word.
                InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

                boolean boolWords = true;
                // Stops at the first field number Word's switch does not match, which includes the
                // end of the nested bytes.
                while (boolWords) {
                    int nestedFieldWords = getNextFieldNumber(innerInputReader);
                    boolWords = Word.populateBuilderWithField(innerInputReader, builderWords, nestedFieldWords);
                }
                
                eachBinData = null;
                // build() throws if a nested Word lacks any of its three required fields, and that
                // fails the whole WordsResponse parse.
                builder.addElementWords(builderWords.build());
            }
            break;
        }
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
        WordsResponse.unknownTagHandler = unknownTagHandler;
    }
    
    /**
     * Create a WordsResponse message object from a byte array
     * @param data The serialized WordsResponse object in a byte array
     * @return The WordsResponse object parsed from the given byte array
     */
    public static WordsResponse parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }
    
    /**
     * Create a WordsResponse message object from InputStream
     * @param inputStream The serialized WordsResponse object in an InputStream
     * @return The WordsResponse object parsed from the given InputStream
     */
    public static WordsResponse parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }
    
    /**
     * Create a WordsResponse message object from a length-delimited InputStream
     * @param inputStream The serialized WordsResponse object in an InputStream
     * @return The WordsResponse object parsed from the given InputStream
     */
    public static WordsResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
        // The length prefix bounds the reader, so bytes after this message are left in the stream.
        int delimitedLength = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, delimitedLength), unknownTagHandler));
    }

    /**
     * Builder class used to populate a WordsResponse message object. Use the build() method to create the new WordsResponse
     * object
     */
    public static class Builder {
        private String source_word;
        private boolean hasSource_word = false;
        private Vector words = new Vector();
        private boolean hasWords = false;
        
        private Builder() {}
        
        public Builder setSource_word(String source_word) {
            this.source_word = source_word;
            hasSource_word = true;
            return this;
        }
        
        /**
         * Replaces the whole list and keeps the given Vector by reference, so later
         * addElementWords calls append to the caller's Vector.
         */
        public Builder setWords(Vector words) {
            if (!hasWords) {
                hasWords = true;
            }
            this.words = words;
            return this;
        }
        
        /**
         * Appends to the current list; adding the same Word twice stores it twice.
         */
        public Builder addElementWords(Word element) {
            if (!hasWords) {
                hasWords = true;
            }
        	this.words.addElement(element);
            return this;
        }
        
        public WordsResponse build() {
            return new WordsResponse(this);
        }
    }
}
