// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.obproxy.request;

import lombok.Builder;
import lombok.Getter;

/**
 * Removes the wallet files of a run path.
 */
@Getter
@Builder
public class RemoveObProxySSLCertificateRequest {

    private String runPath;
    private String runUser;
}
