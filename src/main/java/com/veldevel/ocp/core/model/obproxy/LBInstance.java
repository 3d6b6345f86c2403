package com.veldevel.ocp.core.model.obproxy;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A load-balancer instance of an obproxy cluster; config merges the instance and resource pool info.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LBInstance {

    public Long id;
    public Long poolId;
    public String domainName;
    public String description;
    public Map config;
    public String serviceType;
    public LBService lbService;
}
