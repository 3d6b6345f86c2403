// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.obproxy.request;

import lombok.Builder;
import lombok.Getter;

/**
 * Removes a directory tree.
 */
@Getter
@Builder
public class RemoveObproxyInstallDirRequest {

    private String dir;
}
