/*
 * Small replacement for the protobuf runtime the protocol messages were generated for (no registry
 * serves it): unknown fields are skipped silently.
 */
package net.jarlehansen.protobuf.javame.input.taghandler;

public class DefaultUnknownTagHandlerImpl implements UnknownTagHandler {

	public static UnknownTagHandler newInstance() {
		return new DefaultUnknownTagHandlerImpl();
	}

	public void unknownTag(int fieldNumber) {
	}
}
