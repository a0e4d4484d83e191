package com.obnonor.lib.connection.decoder;

/**
 * DecoderException: thrown when a stream cannot be split into frames.
 */
public class DecoderException extends Exception {

	public static enum Type {
		/** The stream ended before a frame was complete. */
		UNEXPECTED_END_OF_STREAM,

		/** A part header could not be read. */
		READ_HEADER_FAILED,
	};

	private static final long serialVersionUID = 1L;

	public DecoderException(Type errtype, Class classname) {
		super(classname.getName() + ": " + errtype);
	}
}
