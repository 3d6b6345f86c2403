package com.veldevel.ocp.obproxyops.param;

/**
 * Removes a proxy parameter set at a level other than global.
 */
public class DeleteObproxyParameterParam extends LevelObproxyParameterParam {
}
