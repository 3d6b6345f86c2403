// Stand-in for the host agent's payloads: prepares the run path for a new install path.
package com.veldevel.ocp.executor.model.obproxy.request;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ObproxyUpgradeRequest {

    private String installPath;
    private String runPath;
    private String runUser;
}
