// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.obproxy.request;

import com.veldevel.ocp.executor.model.obproxy.StartObproxyArguments;

import lombok.Builder;
import lombok.Getter;

/**
 * Starts the proxy binary of an install path in a run path.
 */
@Getter
@Builder
public class StartObproxyRequest {

    private String installPath;
    private String runPath;
    private String runUser;
    private StartObproxyArguments arguments;
}
