/*
 * Checked CommonException with no message; its type alone tells what happened.
 */
package com.common.apiutil;

public class DeviceAlreadyOpenException extends CommonException {

    public DeviceAlreadyOpenException() {
        super();
    }
}
