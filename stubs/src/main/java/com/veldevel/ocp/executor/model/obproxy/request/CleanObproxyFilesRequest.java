// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.obproxy.request;

import lombok.Builder;
import lombok.Getter;

/**
 * Deletes the runtime files under a run path.
 */
@Getter
@Builder
public class CleanObproxyFilesRequest {

    private String runPath;
}
