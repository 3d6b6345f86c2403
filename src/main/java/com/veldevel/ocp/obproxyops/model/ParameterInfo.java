package com.veldevel.ocp.obproxyops.model;

import com.veldevel.ocp.core.constant.obproxy.ObproxyParameterType;

import lombok.Data;

/**
 * What a proxy parameter is: its type, limits, default and whether a change needs a restart.
 */
@Data
public class ParameterInfo {

    private Long id;
    private String name;
    private String version;
    private ObproxyParameterType type;
    private String allowedStringValues;
    /**
     * Limits are text whatever the type, so numeric checks must parse them.
     */
    private String minValue;
    private String maxValue;
    private String defaultValue;
    private Boolean needRestart;
    private String description;
    private String explanation;
    private Boolean readonly;
}
