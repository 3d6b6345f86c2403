package com.veldevel.ocp.obproxyops.lb.param;

import java.util.Map;

import lombok.Data;

/**
 * A load-balancer instance to add to a service; config is the instance and pool info (vip, port, ...).
 */
@Data
public class LBInstanceConfigParam {

    public Long serviceId;
    /**
     * An untyped map, so its keys and value types are not checked here.
     */
    public Map config;
    public String domainName;
    public String description;
}
