// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.obproxy.request;

import lombok.Builder;
import lombok.Getter;

/**
 * Starts the proxy watchdog script.
 */
@Getter
@Builder
public class StartObproxydRequest {

    private String obproxyInstallPath;
    private String obproxydFilePath;
    private String obproxyName;
    private Integer obproxyPort;
    private String runUser;
    private String runPath;
}
