// Stand-in for the proxy admin SDK.
package com.veldevel.ocp.odpsdk.model;

import com.veldevel.ocp.odpsdk.enums.ConfigLevel;

import lombok.Builder;
import lombok.Getter;

/**
 * Asks for one parameter at one level for an OB cluster and tenant.
 */
@Getter
@Builder
public class QueryLayeredParameterInput {

    private String name;
    private String clusterName;
    private String tenantName;
    private ConfigLevel configLevel;
}
