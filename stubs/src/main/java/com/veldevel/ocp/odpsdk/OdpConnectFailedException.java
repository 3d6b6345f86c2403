// Stand-in for the proxy admin SDK: connecting to a proxy failed; the cause holds the socket or login error.
package com.veldevel.ocp.odpsdk;

import lombok.Getter;

@Getter
public class OdpConnectFailedException extends RuntimeException {

    private final ConnectProperties connectProperties;

    public OdpConnectFailedException(ConnectProperties connectProperties, Throwable cause) {
        super(String.format("Failed to connect to obproxy %s:%d", connectProperties.getAddress(),
                connectProperties.getPort()), cause);
        this.connectProperties = connectProperties;
    }
}
