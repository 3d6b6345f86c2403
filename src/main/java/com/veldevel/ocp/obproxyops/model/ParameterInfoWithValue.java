package com.veldevel.ocp.obproxyops.model;

import lombok.Data;

/**
 * A parameter and the value a template gives it.
 */
@Data
public class ParameterInfoWithValue {

    private ParameterInfo parameter;
    /**
     * Text, like ParameterInfo's limits and default, whatever the parameter type.
     */
    private String value;
}
