/*
 * Every instance carries the same fixed message, whichever call failed.
 */
package com.common.apiutil;

/**
 * Printed when the device's service object could not be had, so no call can reach it.
 */
public class NoClassObjectsException extends CommonException {

    public NoClassObjectsException() {
        super("the device service is not available");
    }
}
