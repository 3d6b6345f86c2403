// Stand-in for the host agent's payloads: removes a directory tree.
package com.veldevel.ocp.executor.model.obproxy.request;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class RemoveObproxyInstallDirRequest {

    private String dir;
}
