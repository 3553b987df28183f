/*
 * Small replacement for the protobuf runtime the protocol messages were generated for (no registry
 * serves it): told of each field that a message does not know, before it is skipped.
 */
package net.jarlehansen.protobuf.javame.input.taghandler;

public interface UnknownTagHandler {

	void unknownTag(int fieldNumber);
}
