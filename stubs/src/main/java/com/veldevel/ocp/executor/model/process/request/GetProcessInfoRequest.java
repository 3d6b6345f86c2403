// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.process.request;

import lombok.Builder;
import lombok.Getter;

/**
 * Lists the processes of this exact name.
 */
@Getter
@Builder
public class GetProcessInfoRequest {

    private String processName;
}
