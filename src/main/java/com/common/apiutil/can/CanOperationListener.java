/*
 * Single-method callback for received frames, so it can be given as a lambda, as ApiUtilExample
 * does.
 */
package com.common.apiutil.can;

public interface CanOperationListener {
    void canInput(CanRecvInfo canRecvInfo);
}
