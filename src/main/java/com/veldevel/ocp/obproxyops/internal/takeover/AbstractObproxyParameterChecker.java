/*
 * Serves as the base for takeover prechecks that talk to an obproxy through an OdpOperator. The
 * constructor only stores the cluster, host, SQL port and password. The operator is created lazily
 * on first need, and the global-level parameters are fetched once and cached on the instance for
 * later lookups.
 */
package com.veldevel.ocp.obproxyops.internal.takeover;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.odpsdk.enums.ConfigLevel;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class AbstractObproxyParameterChecker implements ObproxyChecker {

    protected Map<String, OdpParameter> parameters;

    protected Integer sqlPort;

    protected ObproxyClusterEntity obproxyCluster;

    protected HostEntity host;

    protected OdpOperator odpOperator;

    protected String passwd;

    public AbstractObproxyParameterChecker(ObproxyClusterEntity obproxyCluster, HostEntity host, String passwd,
        Integer sqlPort) {
        this.obproxyCluster = obproxyCluster;
        this.host = host;
        this.sqlPort = sqlPort;
        this.passwd = passwd;
    }

    /**
     * The method is synchronized and checks for null, so callers on one instance share a single
     * operator. Without a password the factory gets the host entity and the port; with one, it
     * gets the host's inner IP, the port, the password and the VPC id. If the factory throws,
     * odpOperator stays null, so a later call tries again.
     */
    protected synchronized void initOdpOperator() {
        if (odpOperator == null) {
            SystemOdpOperatorFactory systemObproxyOperatorFactory = BeanUtils.getBean(SystemOdpOperatorFactory.class);
            if (passwd == null) {
                this.odpOperator = systemObproxyOperatorFactory.createOdpOperator(null, host, sqlPort);
            } else {
                this.odpOperator = systemObproxyOperatorFactory.createOdpOperator(
                        host.getInnerIpAddress(), sqlPort, passwd, host.getVpc().getId());
            }
        }
    }

    /**
     * Only LEVEL_GLOBAL parameters are cached, keyed by name. Collectors.toMap throws
     * IllegalStateException if two global parameters share a name. An unknown key returns an empty
     * string, not null.
     */
    protected String getParameterValue(String key) {
        initOdpOperator();
        if (parameters == null) {
            parameters = odpOperator.listParameters()
                    .stream()
                    .filter(odpParameter -> odpParameter.getConfigLevel() == ConfigLevel.LEVEL_GLOBAL)
                    .collect(Collectors.toMap(OdpParameter::getName, Function.identity()));
        }
        OdpParameter parameter = parameters.get(key);
        return parameter == null ? "" : parameter.getValue();
    }
}
