package com.veldevel.ocp.obproxyops.model;

import com.veldevel.ocp.obproxyops.param.LevelObproxyParameterParam;
import com.veldevel.ocp.odpsdk.enums.ConfigLevel;
import com.veldevel.ocp.odpsdk.enums.VisibleLevel;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * A proxy parameter across the servers of a cluster, with each distinct value and the servers holding it.
 */
@Data
public class ObproxyClusterParameter {

    private String name;
    private String description;
    private Boolean needReboot;
    private VisibleLevel visibleLevel;
    private ConfigLevel configLevel;
    private String clusterName;
    private String tenantName;
    private Long vid;
    private String vip;
    private Integer vport;
    private List<ObproxyParameterValue> values;
    private boolean readonly;

    /**
     * Same format as {@link LevelObproxyParameterParam#key}.
     */
    public String getKey() {
        // Nulls become empty segments, so this key matches one built from a param with the same
        // level fields.
        return LevelObproxyParameterParam.key(name, configLevel, clusterName, tenantName, vid, vip, vport);
    }

    /**
     * The value when every server holds the same one, else the distinct values joined with ";".
     */
    public String getValueString() {
        // values must not be null. An empty list falls through and gives "", and a single null
        // value is returned as null.
        if (values.size() == 1) {
            return values.get(0).getValue();
        }
        // String.valueOf prints a null value as "null". E.g. values "1" and null give "1;null".
        return values.stream().map(v -> String.valueOf(v.getValue())).collect(Collectors.joining(";"));
    }
}
