// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.obproxy.request;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Asks for the install path of the installed proxy package of a version.
 */
@Getter
@AllArgsConstructor
public class GetObproxyInstallPathRequest {

    private String version;
}
