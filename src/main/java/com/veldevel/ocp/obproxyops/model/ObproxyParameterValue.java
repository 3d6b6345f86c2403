package com.veldevel.ocp.obproxyops.model;

import java.util.List;

import lombok.Data;

/**
 * One value of a cluster parameter and the ips of the servers holding it.
 */
@Data
public class ObproxyParameterValue {

    private String value;
    /**
     * Server ips, not server ids. getValueString joins only the values.
     */
    private List<String> obproxies;
}
