/*
 * Stand-in for the device SDK's input listener type: keys, Wiegand cards and physical buttons.
 */
package com.common.pos.api.util;

public interface InputListener {
    void input(int keyValue, int keyFlag);

    void wiegandInput(byte[] card);

    void physical(int position, int keyFlag);
}
