// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.process.request;

import lombok.Builder;
import lombok.Getter;

/**
 * Asks whether a process of this exact name runs.
 */
@Getter
@Builder
public class CheckProcessExistsRequest {

    private String name;
}
