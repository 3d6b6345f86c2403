package com.veldevel.ocp.core.constant.obproxy;

/**
 * Value type of an obproxy parameter, as its metadata gives it.
 */
public enum ObproxyParameterType {

    INT,
    BOOL,
    STRING
}
