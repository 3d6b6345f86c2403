/*
 * Compares an obproxy host's parameter values, as returned by getParameterValue, with the
 * cluster's stored parameters during a takeover precheck, and records each mismatch as a
 * ParameterDiff on the shared ObproxyHostPrecheckInfo. check first reads the exporter port and,
 * for versions after 4.3.0, the RPC port. It then diffs every stored parameter, and in CONFIG_URL
 * mode compares the proxy's config server URL with one built from the host's azone config address.
 * It relies on the version and work mode that StandardizationChecker and ObproxyWorkModeChecker
 * put on the same info object; when either is null, the RPC port step or the config URL step is
 * skipped.
 */
package com.veldevel.ocp.obproxyops.internal.takeover;

import com.google.common.base.Splitter;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterInfoEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.ha.maz.OcpMultiAzoneService;
import com.veldevel.ocp.ha.maz.model.OcpAzone;
import com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.odpsdk.model.OdpParameter;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ObproxyParameterChecker extends AbstractObproxyParameterChecker {

    private static final String EXPORTER_PARAMETER = "prometheus_listen_port";
    private static final String RPC_PARAMETER = "rpc_listen_port";
    private static final String CONFIG_URL_CLUSTER_NAME = "ObproxyClusterName";
    private static final String CONFIG_URL_ACTION = "Action";
    /**
     * The expected values held for the cluster; each one is compared against the host's value.
     */
    private final Set<ObproxyParameterEntity> obproxyParameterEntitySet;
    /**
     * Parameter metadata, used only for the description and restart flag of a config URL diff.
     */
    private List<ObproxyParameterInfoEntity> parameterInfos;

    public ObproxyParameterChecker(ObproxyClusterEntity obproxyCluster, HostEntity host, Integer sqlPort,
            String passwd, Set<ObproxyParameterEntity> obproxyParameterEntitySet,
            List<ObproxyParameterInfoEntity> parameterInfos) {
        super(obproxyCluster, host, passwd, sqlPort);
        this.obproxyParameterEntitySet = obproxyParameterEntitySet;
        this.parameterInfos = parameterInfos;
    }

    @Override
    public boolean check(ObproxyHostPrecheckInfo info) {
        String exporterPort = getParameterValue(EXPORTER_PARAMETER);
        try {
            // An unparsable port is only logged, so the exporter port stays unset and the check
            // goes on.
            info.setExporterPort(Integer.parseInt(exporterPort));
        } catch (NumberFormatException e) {
            log.warn("obproxy exporter port:{} can not parse to integer.", exporterPort, e);
        }
        // The version here is the full build string stored by StandardizationChecker, not the
        // trimmed one.
        if (info.getObproxyVersion() != null && ObSdkUtils.versionAfter(info.getObproxyVersion(), "4.3.0")) {
            String rpcPort = getParameterValue(RPC_PARAMETER);
            try {
                info.setRpcPort(Integer.parseInt(rpcPort));
            } catch (NumberFormatException e) {
                log.warn("obproxy rpc port:{} can not parse to integer.", rpcPort, e);
            }
        }

        // Collectors.toMap throws IllegalStateException if two metadata rows share a name.
        Map<String, ObproxyParameterInfoEntity> parameterInfoMap = parameterInfos.stream().collect(
                Collectors.toMap(ObproxyParameterInfoEntity::getName, Function.identity()));

        obproxyParameterEntitySet.forEach(p -> {
            String obproxyValue = getParameterValue(p.getName());
            // Exact string comparison; the case-insensitive boolean leniency is applied just
            // below.
            if (!p.getValue().equals(obproxyValue)) {
                OdpParameter odpParameter = parameters.get(p.getName());
                // 部分参数配置，ocp参数和obproxy参数值，大小写不同，实际是同一个配置值
                String lowerObproxyValue = obproxyValue.toLowerCase();
                // A diff is skipped only when the parameter is known to the inherited parameters
                // lookup, the host value is a boolean, and both sides match ignoring case; for
                // example, stored "True" against host "true" is not reported, but stored "Abc"
                // against host "abc" is.
                if (odpParameter == null
                        || (!lowerObproxyValue.equals("false") && !lowerObproxyValue.equals("true"))
                        || !p.getValue().equalsIgnoreCase(obproxyValue)) {
                    info.getParameterDiffs().add(ObproxyHostPrecheckInfo.ParameterDiff.builder()
                            .parameterName(p.getName())
                            .obproxyParameterValue(obproxyValue)
                            .obproxyClusterParameterValue(p.getValue())
                            .description(odpParameter == null ? "" : odpParameter.getInfo())
                            .needRestart(odpParameter == null ? false : odpParameter.getNeedReboot())
                            .build());
                }
            }
        });

        OcpMultiAzoneService multiAzoneService = BeanUtils.getBean(OcpMultiAzoneService.class);
        Optional<OcpAzone> ocpAzone = multiAzoneService.getOcpAzoneByHostId(host.getId());
        String configAddress = multiAzoneService.getConfigAddress(ocpAzone);
        // The expected URL uses the azone's config address plus the cluster name, so a host moved
        // between azones can show a diff.
        String configUrl = String.format(
                "%s/services?User_ID=alibaba&UID=test&Action=GetObProxyConfig&ObproxyClusterName=%s", configAddress,
                obproxyCluster.getName());
        boolean needResetConfigUrl = info.getWorkMode() == ObproxyWorkMode.CONFIG_URL &&
                !isConfigUrlMatched(getParameterValue("obproxy_config_server_url"), configUrl);
        if (needResetConfigUrl) {
            ObproxyParameterInfoEntity parameterInfo = parameterInfoMap.get("obproxy_config_server_url");
            info.getParameterDiffs().add(ObproxyHostPrecheckInfo.ParameterDiff.builder()
                    .parameterName("obproxy_config_server_url")
                    .obproxyParameterValue(getParameterValue("obproxy_config_server_url"))
                    .obproxyClusterParameterValue(configUrl)
                    .description(parameterInfo.getDescription())
                    .needRestart(parameterInfo.isNeedRestart())
                    .build());
        }

        // Any reported diff that needs a restart marks the whole host as needing a restart.
        if (needResetConfigUrl || info.getParameterDiffs().stream().anyMatch(
                ObproxyHostPrecheckInfo.ParameterDiff::isNeedRestart)) {
            info.setNeedRestart(true);
        }
        // Differences are reported for later handling and never fail this check.
        return true;
    }

    @SneakyThrows
    private boolean isConfigUrlMatched(String configUrl1, String configUrl2) {
        URL url1 = new URL(configUrl1);
        URL url2 = new URL(configUrl2);
        String name1 = getQueryValue(url1.getQuery(), CONFIG_URL_CLUSTER_NAME);
        String name2 = getQueryValue(url2.getQuery(), CONFIG_URL_CLUSTER_NAME);
        String action1 = getQueryValue(url1.getQuery(), CONFIG_URL_ACTION);
        String action2 = getQueryValue(url2.getQuery(), CONFIG_URL_ACTION);
        return url1.getHost().equals(url2.getHost())
                && url1.getPort() == url2.getPort()
                && action1 != null && action1.equals(action2)
                && name1 != null && name1.equals(name2);
    }

    private String getQueryValue(String query, String key) {
        // Guava's map splitter throws IllegalArgumentException on an entry without "=" or a
        // repeated key; an absent key yields null, which isConfigUrlMatched counts as a mismatch.
        return Splitter.on("&").withKeyValueSeparator("=").split(query).get(key);
    }

}
