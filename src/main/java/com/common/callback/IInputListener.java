/*
 * Receives key presses with their flag, and Wiegand card bytes.
 */
package com.common.callback;

public interface IInputListener {
    void input(int keyValue, int keyFlag);

    void wiegandInput(byte[] card);
}
