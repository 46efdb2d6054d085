/*
 * Checked CommonException with no message; its type alone tells what happened.
 */
package com.common.apiutil;

public class InternalErrorException extends CommonException {

    public InternalErrorException() {
        super();
    }
}
