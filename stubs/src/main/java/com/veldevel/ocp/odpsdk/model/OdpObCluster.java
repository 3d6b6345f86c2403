// Stand-in for the proxy admin SDK: an OB cluster the proxy knows.
package com.veldevel.ocp.odpsdk.model;

import lombok.Value;

@Value
public class OdpObCluster {

    private String clusterName;
    private Long obClusterId;
}
