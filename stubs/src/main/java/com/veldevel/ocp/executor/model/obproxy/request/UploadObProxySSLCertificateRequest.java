// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.obproxy.request;

import com.veldevel.ocp.executor.model.ob.CertificateFiles;

import lombok.Builder;
import lombok.Getter;

/**
 * Writes the certificate files into the wallet of a run path.
 */
@Getter
@Builder
public class UploadObProxySSLCertificateRequest {

    private String runPath;
    private String runUser;
    private CertificateFiles certificateFiles;
}
