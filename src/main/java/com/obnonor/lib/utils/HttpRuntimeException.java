package com.obnonor.lib.utils;

import java.io.IOException;

/**
 * Thrown for an HTTP reply whose status is not 200.
 */
public class HttpRuntimeException extends IOException {

	private static final long serialVersionUID = 1L;

	public HttpRuntimeException(int httpStatus) {
		super("HTTP status " + httpStatus);
	}
}
