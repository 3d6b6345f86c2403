// Stand-in for the proxy admin SDK (odpsdk): the level a proxy parameter is set at.
package com.veldevel.ocp.odpsdk.enums;

/**
 * Level of a proxy parameter: the whole proxy, one OB cluster, one tenant or one virtual address.
 */
public enum ConfigLevel {

    LEVEL_GLOBAL,
    LEVEL_CLUSTER,
    LEVEL_TENANT,
    LEVEL_VIP
}
