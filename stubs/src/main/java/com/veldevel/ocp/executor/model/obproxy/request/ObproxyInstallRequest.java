// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.obproxy.request;

import lombok.Builder;
import lombok.Getter;

/**
 * Prepares the run path of a proxy install.
 */
@Getter
@Builder
public class ObproxyInstallRequest {

    private String installPath;
    private String runPath;
    private String runUser;
}
