package com.veldevel.ocp.core.common;

import com.veldevel.ocp.core.mc.management.model.OcpCluster;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The server cluster an object belongs to, as models show it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OcpClusterView {

    private Long id;
    private String name;

    /**
     * Copies only the id and name; a null cluster throws NullPointerException.
     */
    public static OcpClusterView of(OcpCluster ocpCluster) {
        return new OcpClusterView(ocpCluster.getId(), ocpCluster.getName());
    }
}
