// Stand-in for the credential store of the server cluster that manages an OB cluster.
package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.obsdk.SimulatedObCluster;

import java.util.Optional;

/**
 * The password a tenant user has on the simulated OB clusters.
 */
public class IamOperationManager {

    /**
     * Empty when the OB cluster, tenant or user is unknown.
     */
    public Optional<String> acquireTenantPassword(String obClusterName, String tenantName, String username) {
        return SimulatedObCluster.find(obClusterName, null).map(cluster -> cluster.getPassword(tenantName, username));
    }
}
