/*
 * Lombok generates getters, setters, equals, hashCode and toString over all three fields, plus the
 * empty and all-field constructors.
 */
package com.veldevel.ocp.core.mc.management.model;

import com.veldevel.ocp.core.mc.enums.OcpClusterRole;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A server cluster of a multi-cluster deployment.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OcpCluster {

    private Long id;
    private String name;
    private OcpClusterRole role;
}
