/*
 * A protocol-buffer message with one required int field, code_version (field 1), built through its
 * Builder and encoded with the javame protobuf library. computeSize and writeFields supply the
 * size and encoding used by the AbstractOutputWriter base class. Parsing from a byte array, a
 * stream or a size-prefixed stream runs parseFields, which fills a Builder from field 1, skips any
 * other field and calls build. build throws UninitializedMessageException if code_version never
 * appeared, so empty input fails.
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

public final class HandshakeResponse extends AbstractOutputWriter {

    private static final int fieldNumberCode_version = 1;
    /**
     * Shared by all parses of this class; setUnknownTagHandler swaps it for every later parse.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    private final int code_version;

    /**
     * @return new instance of {@link Builder}
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    private HandshakeResponse(Builder builder) {
        // Only the presence flag is checked, so an explicit code_version of 0 is accepted.
        if (!builder.hasCode_version) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
            " code_version:" + builder.hasCode_version);
        }

        this.code_version = builder.code_version;
    }

    /**
     * Type (int): required<br> 
     */
    public int getCode_version() {
        return code_version;
    }

    public String toString() {
        String retValue = ""; 
        retValue += getClass().getName() + "(";
        retValue += "code_version = " + this.code_version + "   ";
        retValue += ")";
        return retValue;
    }

    /**
     * With standard protobuf encoding, code_version 1 needs 2 bytes (a tag byte plus a one-byte
     * varint); computeNestedMessageSize adds 0.
     */
    public int computeSize() {
        int totalSize = 0;
        
        // Size for property: "code_version"
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberCode_version, code_version);
                                            
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int totalSize = 0;
                
        return totalSize;
    }

    public void writeFields(OutputWriter writer) throws IOException {
        // Write field "code_version"
        writer.writeInt(fieldNumberCode_version, code_version);
                        
    }

    static HandshakeResponse parseFields(InputReader reader) throws IOException {
        int nextFieldNumber = getNextFieldNumber(reader);
        Builder builder = newBuilder();
        // Loops while field numbers are positive. A field other than 1 is read past and dropped,
        // and a repeated field 1 keeps its last value.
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
     * Returning false for unknown numbers makes parseFields consume and discard that field's
     * content.
     */
    static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException { 
        boolean fieldFound = true;
        switch (fieldNumber) {
        case fieldNumberCode_version:
            builder.setCode_version(reader.readInt(fieldNumber));
            break;
            
        default:
            fieldFound = false;
            break;
       }
       return fieldFound;
    }

    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        HandshakeResponse.unknownTagHandler = unknownTagHandler;
    }

    public static HandshakeResponse parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }

    public static HandshakeResponse parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }

    /**
     * Reads a size prefix and limits parsing to that many bytes, so a following message on the
     * same stream stays unread.
     */
    public static HandshakeResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
        int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
        InputStream singleMessageStream = new DelimitedInputStream(inputStream, limit);
        return parseFields(new InputReader(singleMessageStream, unknownTagHandler));
    }

    /**
     * Holds code_version with a presence flag; build fails unless setCode_version was called at
     * least once.
     */
    public static class Builder {

        private boolean hasCode_version;
        private int code_version;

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

        public HandshakeResponse build() {
            return new HandshakeResponse(this);
        }
    }

}
