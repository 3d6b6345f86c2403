// Stand-in for the host agent's payloads: asks whether a process of this exact name runs.
package com.veldevel.ocp.executor.model.process.request;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class CheckProcessExistsRequest {

    private String name;
}
