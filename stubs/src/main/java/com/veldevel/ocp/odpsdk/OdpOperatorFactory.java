// Stand-in for the proxy admin SDK's connection setup.
package com.veldevel.ocp.odpsdk;

import com.veldevel.ocp.obsdk.SimulatedObCluster;
import com.veldevel.ocp.odpsdk.enums.ConfigLevel;
import com.veldevel.ocp.odpsdk.model.OdpBinInfo;
import com.veldevel.ocp.odpsdk.model.OdpObCluster;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.odpsdk.model.QueryLayeredParameterInput;
import com.veldevel.ocp.odpsdk.model.SecurityConfig;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

/**
 * Opens an OdpOperator on the simulated proxy at an address.
 */
public class OdpOperatorFactory {

    /**
     * Connects at once: no proxy at the address fails with OdpConnectFailedException whose root cause says
     * "Connection refused", a wrong root@proxysys password with OdpConnectFailedException too. Each later
     * call reaches whatever proxy runs at the address then.
     */
    public static OdpOperator create(ConnectProperties properties) {
        SimulatedProxy.connect(properties);
        return new Connection(properties);
    }

    @AllArgsConstructor
    private static class Connection implements OdpOperator {

        private final ConnectProperties properties;

        private SimulatedProxy proxy() {
            return SimulatedProxy.reach(properties);
        }

        private List<OdpParameter> list(Predicate<OdpParameter> filter) {
            return proxy().listParameters().stream().filter(filter).collect(Collectors.toList());
        }

        @Override
        public List<OdpParameter> listParameters() {
            return proxy().listParameters();
        }

        @Override
        public List<OdpParameter> listParametersLike(String name) {
            return list(p -> p.getConfigLevel() == ConfigLevel.LEVEL_GLOBAL && p.getName().equals(name));
        }

        @Override
        public List<OdpParameter> listParametersByKey(String key) {
            return list(p -> p.getKey().equals(key));
        }

        @Override
        public void setParameter(String name, String value) {
            setParameter(OdpParameter.builder().configLevel(ConfigLevel.LEVEL_GLOBAL).name(name).value(value).build());
        }

        @Override
        public void setParameter(OdpParameter parameter) {
            proxy().setParameter(parameter);
        }

        @Override
        public void deleteParameter(OdpParameter parameter) {
            proxy().setParameter(parameter.toBuilder().value(null).build());
        }

        @Override
        public List<OdpParameter> getLayeredParameter(QueryLayeredParameterInput input) {
            ConfigLevel level = input.getConfigLevel();
            return list(p -> p.getName().equals(input.getName()) && p.getConfigLevel() == level
                    && (level == ConfigLevel.LEVEL_GLOBAL || Objects.equals(p.getClusterName(), input.getClusterName()))
                    && (level != ConfigLevel.LEVEL_TENANT || Objects.equals(p.getTenantName(), input.getTenantName())));
        }

        @Override
        public OdpBinInfo queryBinInfo() {
            return new OdpBinInfo(proxy().getVersionInfo());
        }

        /**
         * The OB cluster of rootservice_cluster_name, with its id when a simulated OB cluster of that name
         * exists (else 0).
         */
        @Override
        public List<OdpObCluster> queryObClusters() {
            String name = proxy().getValue("rootservice_cluster_name");
            return name.isEmpty() ? List.of() : List.of(new OdpObCluster(name,
                    SimulatedObCluster.find(name, null).map(SimulatedObCluster::getObClusterId).orElse(0L)));
        }

        @Override
        public void setSecurityConfig(SecurityConfig config) {
            proxy().setSecurityConfig(config);
        }
    }
}
