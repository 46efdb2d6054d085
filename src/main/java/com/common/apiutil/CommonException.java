/*
 * Checked exception, with or without a message, that the other apiutil exceptions extend so
 * callers can catch them together.
 */
package com.common.apiutil;

public class CommonException extends Exception {

    public CommonException() {
        super();
    }

    public CommonException(String message) {
        super(message);
    }
}
