package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

/**
 * Raised when a requested resource does not exist.
 */
public class NotFoundException extends OcpException {

    /**
     * OcpException builds the message from errorCode and args.
     */
    public NotFoundException(ErrorCodes errorCode, Object... args) {
        super(errorCode, args);
    }
}
