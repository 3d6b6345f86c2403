// Stand-in for the proxy admin SDK.
package com.veldevel.ocp.odpsdk.model;

import com.veldevel.ocp.odpsdk.enums.ConfigLevel;
import com.veldevel.ocp.odpsdk.enums.VisibleLevel;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One proxy parameter at one level, as the proxy lists it.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class OdpParameter {

    private ConfigLevel configLevel;
    private Long vid;
    private String vip;
    private Integer vport;
    private String clusterName;
    private String tenantName;
    private String name;
    private String value;
    private String info;
    private Boolean needReboot;
    private VisibleLevel visibleLevel;

    /**
     * Identity of the entry across levels: the name for a global entry (or no level), otherwise
     * {@code name@LEVEL[vid:vip:vport:clusterName:tenantName]} with empty text for nulls.
     */
    public String getKey() {
        if (configLevel == null || configLevel == ConfigLevel.LEVEL_GLOBAL) {
            return name;
        }
        return name + "@" + configLevel + Stream.of(vid, vip, vport, clusterName, tenantName)
                .map(v -> Objects.toString(v, ""))
                .collect(Collectors.joining(":", "[", "]"));
    }
}
