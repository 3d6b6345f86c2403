package com.veldevel.ocp.obproxyops.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A new value for a proxy parameter; a non-blank previousValue is recorded as the value before.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ChangeObproxyParameterParam extends LevelObproxyParameterParam {

    /**
     * Set at the level and target named by the inherited fields.
     */
    private String newValue;
    private String previousValue;
}
