// Stand-in for the host agent's payloads: deletes the runtime files under a run path.
package com.veldevel.ocp.executor.model.obproxy.request;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class CleanObproxyFilesRequest {

    private String runPath;
}
