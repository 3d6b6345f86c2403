// Stand-in for the proxy admin SDK.
package com.veldevel.ocp.odpsdk.model;

import lombok.Value;

/**
 * An OB cluster the proxy knows.
 */
@Value
public class OdpObCluster {

    private String clusterName;
    private Long obClusterId;
}
