// Stand-in for the host agent's payloads: removes the wallet files of a run path.
package com.veldevel.ocp.executor.model.obproxy.request;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class RemoveObProxySSLCertificateRequest {

    private String runPath;
    private String runUser;
}
