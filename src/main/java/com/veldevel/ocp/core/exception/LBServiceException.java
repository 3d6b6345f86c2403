package com.veldevel.ocp.core.exception;

import lombok.Getter;

/**
 * Raised by the load-balancer manager; carries the id of an object that was created before the
 * failure (null when none was), so the caller can evict it.
 */
@Getter
public class LBServiceException extends RuntimeException {

    private final Long objectId;

    /**
     * objectId may be null. This is not an OcpException and carries no error code.
     */
    public LBServiceException(Long objectId, String message, Throwable cause) {
        super(message, cause);
        this.objectId = objectId;
    }
}
