/*
 * A protocol-buffer message with two required fields, code_version (field 1, int) and language
 * (field 2, string), built through its Builder and encoded with the javame protobuf library.
 * computeSize and writeFields give the AbstractOutputWriter base class the message size and field
 * encoding. parseFrom and parseDelimitedFrom both go through parseFields, which feeds each
 * recognised field into a Builder, skips unknown ones and calls build. build throws
 * UninitializedMessageException unless both fields were set, so an empty input, or one lacking
 * either field, fails to parse.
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

public final class HandshakeRequest extends AbstractOutputWriter {

    private static final int fieldNumberCode_version = 1;
    private static final int fieldNumberLanguage = 2;
    /**
     * Shared by every parse on this class; setUnknownTagHandler replaces it for all later parses.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    private final int code_version;
    private final String language;

    /**
     * @return new instance of {@link Builder}
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    private HandshakeRequest(Builder builder) {
        // Presence flags decide, not the values, so a code_version explicitly set to 0 still
        // counts as present.
        if (!builder.hasCode_version || !builder.hasLanguage) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
            " code_version:" + builder.hasCode_version +  
            " language:" + builder.hasLanguage);
        }

        this.code_version = builder.code_version;
        this.language = builder.language;
    }

    /**
     * Type (int): required<br> 
     */
    public int getCode_version() {
        return code_version;
    }

    /**
     * Type (String): required<br> 
     */
    public String getLanguage() {
        return language;
    }

    public String toString() {
        String retValue = ""; 
        retValue += getClass().getName() + "(";
        retValue += "code_version = " + this.code_version + "   ";
        retValue += "language = " + this.language + "   ";
        retValue += ")";
        return retValue;
    }

    /**
     * Sum of the tagged encoded sizes of both fields. With standard protobuf encoding,
     * code_version 1 takes 2 bytes (tag plus one varint byte) and language "en" takes 4 (tag,
     * length, two characters), giving 6.
     */
    public int computeSize() {
        int totalSize = 0;
        
        // Size for property: "code_version"
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberCode_version, code_version);
                                            
        // Size for property: "language"
        totalSize += ComputeSizeUtil.computeStringSize(fieldNumberLanguage, language);
                                            
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int totalSize = 0;
                
        return totalSize;
    }

    /**
     * Fields go out in field-number order, matching the sizes counted in computeSize.
     */
    public void writeFields(OutputWriter writer) throws IOException {
        // Write field "code_version"
        writer.writeInt(fieldNumberCode_version, code_version);
                        
        // Write field "language"
        writer.writeString(fieldNumberLanguage, language);
                        
    }

    static HandshakeRequest parseFields(InputReader reader) throws IOException {
        // Reads tags until the reader yields a field number that is not positive. An unrecognised
        // field's content is read and dropped, so the next tag lines up. A field seen twice leaves
        // the Builder holding its last value.
        int nextFieldNumber = getNextFieldNumber(reader);
        Builder builder = newBuilder();
        while (nextFieldNumber > 0) {
            if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
                reader.getPreviousTagDataTypeAndReadContent();
            }
            nextFieldNumber = getNextFieldNumber(reader);
        }
        return builder.build();
    }

    static int getNextFieldNumber(InputReader reader) throws IOException {
        return reader.getNextFieldNumber();
    }

    /**
     * Returns false for any field number other than 1 and 2, telling parseFields to skip that
     * value.
     */
    static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException { 
        boolean fieldFound = true;
        switch (fieldNumber) {
        case fieldNumberCode_version:
            builder.setCode_version(reader.readInt(fieldNumber));
            break;
            
        case fieldNumberLanguage:
            builder.setLanguage(reader.readString(fieldNumber));
            break;
            
        default:
            fieldFound = false;
            break;
       }
       return fieldFound;
    }

    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        HandshakeRequest.unknownTagHandler = unknownTagHandler;
    }

    public static HandshakeRequest parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }

    public static HandshakeRequest parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }

    /**
     * Reads a leading size first and parses only that many bytes, leaving the rest of the stream
     * for the next message.
     */
    public static HandshakeRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
        int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
        InputStream singleMessageStream = new DelimitedInputStream(inputStream, limit);
        return parseFields(new InputReader(singleMessageStream, unknownTagHandler));
    }

    /**
     * Holds each field value with a presence flag. Setters chain and may be called in any order or
     * repeatedly, with the last value winning.
     */
    public static class Builder {

        private boolean hasCode_version;
        private int code_version;

        private boolean hasLanguage;
        private String language;

        private Builder() {
        }

        /**
         * Type (int): required<br> 
         */
        public Builder setCode_version(int code_version) {
            this.code_version = code_version;
            hasCode_version = true;
            return this;
        }

        /**
         * Type (String): required<br> 
         */
        public Builder setLanguage(String language) {
            this.language = language;
            hasLanguage = true;
            return this;
        }

        public HandshakeRequest build() {
            return new HandshakeRequest(this);
        }
    }

}
