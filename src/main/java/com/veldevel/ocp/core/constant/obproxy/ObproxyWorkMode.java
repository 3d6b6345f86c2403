package com.veldevel.ocp.core.constant.obproxy;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How an obproxy cluster finds its OB clusters: a fixed rootservice list, a config server URL, or
 * a config server URL in sharding mode.
 */
@Getter
@AllArgsConstructor
public enum ObproxyWorkMode {

    /**
     * Each value equals its constant's name, so name() and getValue() give the same string.
     */
    RS_LIST("RS_LIST"),
    CONFIG_URL("CONFIG_URL"),
    OB_SHARDING("OB_SHARDING");

    /**
     * Display string of the mode.
     */
    private final String value;
}
