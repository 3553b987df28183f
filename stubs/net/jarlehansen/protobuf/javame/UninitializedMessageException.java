/*
 * Small replacement for the protobuf runtime the protocol messages were generated for (no registry
 * serves it): thrown when a message lacks a required field.
 */
package net.jarlehansen.protobuf.javame;

public class UninitializedMessageException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UninitializedMessageException(String message) {
		super(message);
	}
}
