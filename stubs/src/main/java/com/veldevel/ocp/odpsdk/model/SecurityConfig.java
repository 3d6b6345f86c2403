// Stand-in for the proxy admin SDK: where the proxy loads its SSL CA, certificate and key from.
package com.veldevel.ocp.odpsdk.model;

import lombok.Data;

@Data
public class SecurityConfig {

    private String sourceType;
    private String caPath;
    private String serverCertPath;
    private String privateKeyPath;
}
