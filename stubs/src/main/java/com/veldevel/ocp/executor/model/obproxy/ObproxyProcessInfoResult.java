// Stand-in for the host agent's payloads: run path (cwd) and install path of the proxy listening on a port.
package com.veldevel.ocp.executor.model.obproxy;

import lombok.Value;

@Value
public class ObproxyProcessInfoResult {

    private String runPath;
    private String installPath;
}
