package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.odpsdk.enums.ConfigLevel;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;

/**
 * A proxy parameter at one config level (global unless set): cluster and tenant levels name the
 * OB cluster and tenant, the vip level names the virtual address.
 */
@Data
public class LevelObproxyParameterParam {

    private String name;
    /**
     * Defaults to global, so a param sent without a level gets the bare name as its key.
     */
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
     * The key of a parameter, as the proxy gives it: "name" at the global level (or no level), else
     * "name@LEVEL[vid:vip:vport:clusterName:tenantName]" with empty text for nulls.
     */
    public static String key(String name, ConfigLevel configLevel, String clusterName, String tenantName,
            Long vid, String vip, Integer vport) {
        if (configLevel == null || configLevel == ConfigLevel.LEVEL_GLOBAL) {
            return name;
        }
        // The segment order is fixed: vid, vip, vport, cluster, tenant. Reordering it breaks key
        // matches. E.g. cluster "c1" and tenant "t1", with the rest null, give
        // name@<level>[:::c1:t1].
        return name + "@" + configLevel + Stream.of(vid, vip, vport, clusterName, tenantName)
                .map(v -> Objects.toString(v, ""))
                .collect(Collectors.joining(":", "[", "]"));
    }
}
