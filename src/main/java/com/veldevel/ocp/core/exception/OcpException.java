package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.Arrays;

import lombok.Getter;

/**
 * Base of the server's unchecked exceptions: an error code and the positional arguments of its
 * message.
 */
@Getter
public class OcpException extends RuntimeException {

    private final ErrorCodes errorCode;

    private final Object[] args;

    public OcpException(ErrorCodes errorCode, Object... args) {
        // Example: a code printing as C with args ("a", 1) gives "C: [a, 1]"; with null or no args
        // the message is just "C".
        super(errorCode + (args == null || args.length == 0 ? "" : ": " + Arrays.toString(args)));
        this.errorCode = errorCode;
        // The array is kept as passed, not copied, and the getter returns that same array.
        this.args = args;
    }
}
