/*
 * Checked error for card and reader failures, with an optional cause.
 */
package com.obviza.smartcard;

public class SCException extends Exception {

	public SCException(String message) {
		super(message);
	}

	public SCException(String message, Throwable cause) {
		super(message, cause);
	}
}
