/*
 * Checked CommonException that always carries a message given by the caller.
 */
package com.common.apiutil.can;

import com.common.apiutil.CommonException;

public class WrongParamException extends CommonException {

    public WrongParamException(String message) {
        super(message);
    }
}
