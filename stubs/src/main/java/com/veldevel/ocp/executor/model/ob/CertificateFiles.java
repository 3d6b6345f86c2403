// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.ob;

import lombok.Builder;
import lombok.Getter;

/**
 * PEM text of the CA certificate, server certificate and private key.
 */
@Getter
@Builder
public class CertificateFiles {

    private String caCertificate;
    private String serverCertificate;
    private String serverPrivateKey;
}
