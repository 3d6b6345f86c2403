// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.obproxy.request;

import lombok.Builder;
import lombok.Getter;

/**
 * Prepares the run path for a new install path.
 */
@Getter
@Builder
public class ObproxyUpgradeRequest {

    private String installPath;
    private String runPath;
    private String runUser;
}
