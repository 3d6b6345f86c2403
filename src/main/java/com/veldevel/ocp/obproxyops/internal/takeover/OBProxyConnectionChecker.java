/*
 * Passes the precheck when an OdpOperator can be created for the host, which makes it a
 * reachability test for the obproxy.
 */
package com.veldevel.ocp.obproxyops.internal.takeover;

import static com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo.FailedCause.PROXY_CANNOT_CONNECT;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo;

public class OBProxyConnectionChecker extends AbstractObproxyParameterChecker {

    public OBProxyConnectionChecker(ObproxyClusterEntity obproxyCluster, HostEntity host, String passwd, Integer sqlPort) {
        super(obproxyCluster, host, passwd, sqlPort);
    }

    @Override
    public boolean check(ObproxyHostPrecheckInfo info) {
        // Any exception from creating the operator becomes a PROXY_CANNOT_CONNECT error on info,
        // and the exception's own detail is dropped. Because the operator is cached per instance,
        // a second check on the same checker after a success does not connect again.
        try {
            initOdpOperator();
        } catch (Exception e) {
            info.getErrorMessages().add(
                    ObproxyHostPrecheckInfo.ErrorMessage.builder()
                            .message(PROXY_CANNOT_CONNECT.getMessage())
                            .failedCause(PROXY_CANNOT_CONNECT)
                            .build()
            );
            info.setPassed(false);
            return false;
        }
        return true;
    }
}
