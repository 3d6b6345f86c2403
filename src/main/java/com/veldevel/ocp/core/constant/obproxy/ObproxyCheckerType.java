package com.veldevel.ocp.core.constant.obproxy;

/**
 * The checks a takeover precheck runs on an obproxy host.
 */
public enum ObproxyCheckerType {

    /**
     * values() returns these in declaration order, so reordering changes any loop over them.
     */
    OBPROXY_HOST_AUTH_CHECKER,
    PARAMETER_CHECKER,
    OB_LINK_CHECKER,
    WORK_MODE_CHECKER,
    PROCESS_COUNT_CHECKER,
    STANDARDIZATION_CHECKER,
    OBPROXY_CONNECTION_CHECKER,
    OBPROXY_ENABLE_CUSTOM_PROXYSYS_PASSWORD_CHECKER
}
