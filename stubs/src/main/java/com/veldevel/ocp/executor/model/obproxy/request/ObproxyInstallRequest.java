// Stand-in for the host agent's payloads: prepares the run path of a proxy install.
package com.veldevel.ocp.executor.model.obproxy.request;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ObproxyInstallRequest {

    private String installPath;
    private String runPath;
    private String runUser;
}
