/*
 * Stand-in for the service app's CAN listener type.
 */
package com.common.sdk.can;

public interface CanOperationListener {
    void canInput(CanRecvInfo canRecvInfo);
}
