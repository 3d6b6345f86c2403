// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.obproxy.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * Asks for the proxy process listening on a SQL port.
 */
@Getter
@Builder
@AllArgsConstructor
public class ObproxyProcessInfoRequest {

    private Integer sqlPort;
}
