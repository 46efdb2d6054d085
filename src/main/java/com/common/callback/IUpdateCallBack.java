/*
 * Reports, as a plain boolean, whether an update succeeded.
 */
package com.common.callback;

public interface IUpdateCallBack {
    void updateComplete(boolean isSuccess);
}
