// Stand-in for the proxy admin SDK (odpsdk): who may see a proxy parameter.
package com.veldevel.ocp.odpsdk.enums;

/**
 * Visibility of a proxy parameter; VIRTUAL parameters are internal and not listed to users.
 */
public enum VisibleLevel {

    SYS,
    USER,
    VIRTUAL
}
