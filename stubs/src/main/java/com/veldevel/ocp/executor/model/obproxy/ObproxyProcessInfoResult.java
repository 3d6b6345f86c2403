// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.obproxy;

import lombok.Value;

/**
 * Run path (cwd) and install path of the proxy listening on a port.
 */
@Value
public class ObproxyProcessInfoResult {

    private String runPath;
    private String installPath;
}
