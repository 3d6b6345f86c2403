package com.veldevel.ocp.obproxyops.param;

import lombok.Data;

/**
 * A global proxy parameter value.
 */
@Data
public class ObproxyParameterParam {

    private String name;
    /**
     * The value as text, whatever the parameter's type.
     */
    private String value;
}
