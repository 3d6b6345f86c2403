package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.obproxyops.OdpPasswordOperator;
import com.veldevel.ocp.odpsdk.enums.ConfigLevel;
import com.veldevel.ocp.odpsdk.model.OdpParameter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds password operators on obproxy servers of version 4 or later, which keep one proxyro
 * password per OB cluster as a cluster-level observer_sys_password.
 */
@Component
public class OdpPasswordOperatorFactory {

    /**
     * Set at cluster level under this name, once per OB cluster.
     */
    private static final String OBSERVER_SYS_PASSWORD = "observer_sys_password";

    @Autowired
    private SystemOdpOperatorFactory systemOdpOperatorFactory;

    public OdpPasswordOperator createOperator(ObproxyServerEntity server) {
        // Each call of the operator opens a new connection to the server. obClusterName picks
        // which cluster-level value is set.
        return (obClusterName, password) -> systemOdpOperatorFactory.createOdpOperator(server)
                .setParameter(OdpParameter.builder().configLevel(ConfigLevel.LEVEL_CLUSTER).clusterName(obClusterName)
                        .name(OBSERVER_SYS_PASSWORD).value(password).build());
    }
}
