package com.veldevel.ocp.obproxyops.lb.param;

import java.util.Map;

import lombok.Data;

/**
 * A load-balancer service, made by the named service factory from config.
 */
@Data
public class LBServiceConfigParam {

    private String serviceFactoryName;
    /**
     * An untyped map handed to the service factory named above.
     */
    public Map config;
}
