package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.odpsdk.enums.ConfigLevel;

import lombok.Data;

/**
 * A proxy parameter at one config level (global unless set): cluster and tenant levels name the
 * OB cluster and tenant, the vip level names the virtual address.
 */
@Data
public class LevelObproxyParameterParam {

    private String name;
    private ConfigLevel configLevel = ConfigLevel.LEVEL_GLOBAL;
    private String clusterName;
    private String tenantName;
    private Long vid;
    private String vip;
    private Integer vport;

    /**
     * Identifies the parameter across levels, see {@link #key}.
     */
    public String getKey() {
        return key(name, configLevel, clusterName, tenantName, vid, vip, vport);
    }

    /**
     * The key of a parameter: global (or no level) "name", cluster "name@cluster", tenant
     * "name@cluster.tenant", vip "name@vid/vip:vport".
     */
    public static String key(String name, ConfigLevel configLevel, String clusterName, String tenantName,
            Long vid, String vip, Integer vport) {
        if (configLevel == null) {
            return name;
        }
        switch (configLevel) {
            case LEVEL_CLUSTER:
                return name + "@" + clusterName;
            case LEVEL_TENANT:
                return name + "@" + clusterName + "." + tenantName;
            case LEVEL_VIP:
                return name + "@" + vid + "/" + vip + ":" + vport;
            default:
                return name;
        }
    }
}
