// Stand-in for the host agent's payloads: lists the processes of this exact name.
package com.veldevel.ocp.executor.model.process.request;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class GetProcessInfoRequest {

    private String processName;
}
