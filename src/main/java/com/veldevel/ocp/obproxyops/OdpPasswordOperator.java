package com.veldevel.ocp.obproxyops;

/**
 * Writes passwords into an obproxy server.
 */
public interface OdpPasswordOperator {

    /**
     * Sets the password the proxy uses as proxyro in the OB cluster of that name.
     */
    void updateProxyroPassword(String obClusterName, String password);
}
