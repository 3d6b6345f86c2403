// Stand-in for the proxy admin SDK.
package com.veldevel.ocp.odpsdk;

import lombok.Getter;

/**
 * Connecting to a proxy failed; the cause holds the socket or login error.
 */
@Getter
public class OdpConnectFailedException extends RuntimeException {

    private final ConnectProperties connectProperties;

    public OdpConnectFailedException(ConnectProperties connectProperties, Throwable cause) {
        super(String.format("Failed to connect to obproxy %s:%d", connectProperties.getAddress(),
                connectProperties.getPort()), cause);
        this.connectProperties = connectProperties;
    }
}
