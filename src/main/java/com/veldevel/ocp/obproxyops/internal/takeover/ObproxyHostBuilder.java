/*
 * Assembles an ObproxyHostImpl for one host with eight checkers, each registered under its own
 * ObproxyCheckerType key. Every checker shares the same cluster, host, port and password.
 * Registration order has no effect because the checkers are kept in a map, and the run order is
 * fixed by ObproxyHostImpl.getPreCheckInfo.
 */
package com.veldevel.ocp.obproxyops.internal.takeover;

import com.veldevel.ocp.core.constant.obproxy.ObproxyCheckerType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterInfoEntity;

import java.util.List;
import java.util.Set;

public class ObproxyHostBuilder {

    public ObproxyHost buildObproxyHost(ObproxyClusterEntity obproxyCluster,
            Set<ObproxyParameterEntity> obproxyParameterEntities, List<ObproxyParameterInfoEntity> obproxyParameterInfos,
            String passwd, HostEntity host, Integer sqlPort) {
        // Each checker built on AbstractObproxyParameterChecker is a separate instance with its
        // own lazy OdpOperator and parameter cache. A connection made by the connection checker is
        // therefore not reused by the others, and each of them creates its own.
        ObproxyParameterChecker parameterChecker = new ObproxyParameterChecker(obproxyCluster, host, sqlPort, passwd,
                obproxyParameterEntities, obproxyParameterInfos);
        ObproxyObLinkChecker obLinkChecker = new ObproxyObLinkChecker(obproxyCluster, host, sqlPort, passwd);
        // Argument order differs between constructors: this one takes passwd before sqlPort, while
        // the parameter, link, work-mode, standardization and custom-password checkers take
        // sqlPort first.
        OBProxyConnectionChecker obProxyConnectionChecker = new OBProxyConnectionChecker(obproxyCluster, host, passwd,
                sqlPort);
        ObproxyProcessCountChecker processesCountChecker = new ObproxyProcessCountChecker(host);
        ObproxyWorkModeChecker workModeChecker = new ObproxyWorkModeChecker(obproxyCluster, host, sqlPort, passwd);
        StandardizationChecker standardizationChecker =
                new StandardizationChecker(obproxyCluster, host, sqlPort, passwd);
        OBProxyHostAuthChecker obProxyHostAuthChecker = new OBProxyHostAuthChecker(host);
        OBProxyEnableCustomProxySysPasswordChecker obProxyEnableCustomProxySysPasswordChecker =
                new OBProxyEnableCustomProxySysPasswordChecker(obproxyCluster, host, sqlPort, passwd);
        // The host and port are used for the result header: the host's id, IDC, type and IP, plus
        // the port.
        ObproxyHostImpl obproxyHost = new ObproxyHostImpl(host, sqlPort, passwd);
        // All eight types must be registered, because getPreCheckInfo looks up and calls each one.
        // A missing key yields null, and the resulting NullPointerException is reported as a
        // generic EXCEPTION error.
        obproxyHost.registerChecker(ObproxyCheckerType.OBPROXY_HOST_AUTH_CHECKER, obProxyHostAuthChecker);
        obproxyHost.registerChecker(ObproxyCheckerType.PARAMETER_CHECKER, parameterChecker);
        obproxyHost.registerChecker(ObproxyCheckerType.OB_LINK_CHECKER, obLinkChecker);
        obproxyHost.registerChecker(ObproxyCheckerType.WORK_MODE_CHECKER, workModeChecker);
        obproxyHost.registerChecker(ObproxyCheckerType.PROCESS_COUNT_CHECKER, processesCountChecker);
        obproxyHost.registerChecker(ObproxyCheckerType.STANDARDIZATION_CHECKER, standardizationChecker);
        obproxyHost.registerChecker(ObproxyCheckerType.OBPROXY_CONNECTION_CHECKER, obProxyConnectionChecker);
        obproxyHost.registerChecker(
                ObproxyCheckerType.OBPROXY_ENABLE_CUSTOM_PROXYSYS_PASSWORD_CHECKER,
                obProxyEnableCustomProxySysPasswordChecker);
        return obproxyHost;
    }
}
