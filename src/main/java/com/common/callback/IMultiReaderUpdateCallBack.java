/*
 * Reports whether an update succeeded, as a boxed Boolean.
 */
package com.common.callback;

public interface IMultiReaderUpdateCallBack {
    void updateComplete(Boolean isSuccess);
}
