/*
 * Opens an accessor to one OB tenant as its root user. It looks up the password in the credential
 * service by the tenant's cluster name, tenant name and user, then connects with the cluster name,
 * the OB cluster id and the tenant name.
 */
package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.SimulatedObCluster;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.service.credential.CredentialService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Opens connections to OB tenants as their root user, with the password in the credential store.
 */
@Component
public class ObAccessorFactory {

    private static final String ROOT_USER = "root";

    @Autowired
    private CredentialService credentialService;

    public ObAccessor createObAccessor(ObTenantEntity tenant) {
        String clusterName = tenant.getCluster().getName();
        // The lookup uses names, not ids, so both the cluster name and the tenant name must be set
        // on the entity.
        String password = credentialService.acquireObPassword(clusterName, tenant.getName(), ROOT_USER);
        return SimulatedObCluster.connect(clusterName, tenant.getCluster().getObClusterId(), tenant.getName(),
                ROOT_USER, password);
    }
}
