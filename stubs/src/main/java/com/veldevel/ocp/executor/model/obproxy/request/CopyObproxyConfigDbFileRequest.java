// Stand-in for the host agent's payloads: keeps a copy of the proxy config file of a run path.
package com.veldevel.ocp.executor.model.obproxy.request;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class CopyObproxyConfigDbFileRequest {

    private String runPath;
}
