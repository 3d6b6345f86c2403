// Stand-in for the proxy admin SDK.
package com.veldevel.ocp.odpsdk;

import lombok.Builder;
import lombok.Getter;

/**
 * Where and as whom to connect to a proxy's admin interface.
 */
@Getter
@Builder
public class ConnectProperties {

    private String address;
    private Integer port;
    private String username;
    private String password;
}
