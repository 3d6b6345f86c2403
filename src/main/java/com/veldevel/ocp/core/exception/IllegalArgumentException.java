package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

/**
 * Raised when a request carries an argument that is not allowed.
 */
public class IllegalArgumentException extends OcpException {

    /**
     * It has the same simple name as java.lang's, so the import decides which one a file throws.
     */
    public IllegalArgumentException(ErrorCodes errorCode, Object... args) {
        super(errorCode, args);
    }
}
