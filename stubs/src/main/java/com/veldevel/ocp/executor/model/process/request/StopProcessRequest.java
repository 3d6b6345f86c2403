// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.process.request;

import lombok.Builder;
import lombok.Getter;

/**
 * Stops processes by exact name or by a keyword of the command line, gracefully or forced.
 */
@Getter
@Builder
public class StopProcessRequest {

    private String byName;
    private String byKeyword;
    private boolean force;
}
