package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

/**
 * Raised when an operation meets a state it does not expect.
 */
public class UnexpectedException extends OcpException {

    /**
     * OcpException builds the message from errorCode and args.
     */
    public UnexpectedException(ErrorCodes errorCode, Object... args) {
        super(errorCode, args);
    }
}
