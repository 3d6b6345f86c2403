// Stand-in for the proxy admin SDK.
package com.veldevel.ocp.odpsdk.model;

import lombok.Data;

/**
 * Where the proxy loads its SSL CA, certificate and key from.
 */
@Data
public class SecurityConfig {

    private String sourceType;
    private String caPath;
    private String serverCertPath;
    private String privateKeyPath;
}
