// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.obproxy.request;

import lombok.Builder;
import lombok.Getter;

/**
 * Keeps a copy of the proxy config file of a run path.
 */
@Getter
@Builder
public class CopyObproxyConfigDbFileRequest {

    private String runPath;
}
