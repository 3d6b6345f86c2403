package com.veldevel.ocp.core.constant.obproxy;

/**
 * Which SSL operation a task performs on an obproxy cluster.
 */
public enum ObproxyOperationSSLScenario {

    ENABLE,
    DISABLE,
    UPDATE
}
