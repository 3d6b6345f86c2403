// Stand-in for the host agent's payloads: asks for the install path of the installed proxy package of a version.
package com.veldevel.ocp.executor.model.obproxy.request;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GetObproxyInstallPathRequest {

    private String version;
}
