/*
 * Builds proxy start options through ObproxyOperationManagerImpl and parses the comma-separated
 * key=value string back into a map. The map is checked per work mode, for stored parameter changes
 * that need a restart, and against the one-link rule of RS_LIST clusters. A further test walks the
 * proxyro relations from one proxy cluster across the OB clusters it shares with others.
 */
package com.veldevel.ocp.obproxyops.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterInfoEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obproxyops.ObproxyTestSupport;
import com.veldevel.ocp.obproxyops.model.ProxyroRelationResource;
import com.veldevel.ocp.obproxyops.param.ChangeObproxyParameterParam;
import com.veldevel.ocp.odpsdk.enums.ConfigLevel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Start options of a proxy and the proxyro relations between proxy and OB clusters.
 */
class ObproxyOperationManagerImplTest extends ObproxyTestSupport {

    @Autowired
    private ObproxyOperationManagerImpl obproxyOperationManager;

    @Autowired
    private ObproxyServiceImpl obproxyService;

    @Autowired
    private ObproxyParameterServiceImpl parameterService;

    /**
     * Base address of the config server. A CONFIG_URL cluster's obproxy_config_server_url is built
     * from it.
     */
    @Value("${ocp.config-server.address}")
    private String configAddress;

    @Test
    void startOptionsFollowTheWorkMode() {
        ObproxyClusterEntity rsList = cluster(ObproxyWorkMode.RS_LIST);
        // The two root servers in the rootserver JSON become rootservice_list entries of the form
        // ip:port, joined by semicolons in JSON order.
        ObClusterEntity obCluster = obCluster("[{\"svr_ip\": \"10.9.0.1\", \"sql_port\": 2881},"
                + " {\"svr_ip\": \"10.9.0.2\", \"sql_port\": 2881}]");
        link(rsList, obCluster);
        Map<String, String> options = startOptions(rsList);
        // idc-a comes from the IDC that host() creates, and 2884 is the exporter port that
        // server() sets. An RS_LIST cluster gets an empty config server URL.
        assertThat(options).containsEntry("rootservice_list", "10.9.0.1:2881;10.9.0.2:2881")
                .containsEntry("rootservice_cluster_name", obCluster.getName())
                .containsEntry("obproxy_config_server_url", "")
                .containsEntry("proxy_idc_name", "idc-a").containsEntry("prometheus_listen_port", "2884")
                .containsEntry("enable_full_username", "true").containsEntry("ip_listen_mode", "1");

        ObproxyClusterEntity configUrl = cluster(ObproxyWorkMode.CONFIG_URL);
        // A CONFIG_URL cluster has no rootservice_list, and its config URL ends with its own
        // cluster name.
        assertThat(startOptions(configUrl)).doesNotContainKey("rootservice_list")
                .containsEntry("obproxy_config_server_url", configAddress
                        + "/services?User_ID=alibaba&UID=test&Action=GetObProxyConfig&ObproxyClusterName="
                        + configUrl.getName());

        // an RS_LIST cluster serves exactly one OB cluster
        link(rsList, obCluster("[]"));
        // A second link, here to an OB cluster with an empty rootserver list, makes building the
        // options fail.
        assertThatThrownBy(() -> startOptions(rsList)).hasMessageContaining("can only have one obLink, but has 2");
    }

    @Test
    void startOptionsCarryTheNewestStoredValueOfANeedRestartParameter() {
        ObproxyParameterInfoEntity info = new ObproxyParameterInfoEntity();
        info.setName(unique("p_restart"));
        info.setVersion("1.0.0");
        // Marked as needing a restart, so its stored value is expected among the start options.
        info.setNeedRestart(true);
        persist(info);
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        // Seven global changes are stored one after another with shrinking values. Only the last
        // one, 1, may appear, so taking the first change or the largest value would be caught.
        for (String value : List.of("64", "32", "16", "8", "4", "2", "1")) {
            ChangeObproxyParameterParam change = new ChangeObproxyParameterParam();
            change.setName(info.getName());
            change.setNewValue(value);
            change.setConfigLevel(ConfigLevel.LEVEL_GLOBAL);
            parameterService.updateChangeMetaInfo(cluster.getId(), List.of(change));
        }

        assertThat(startOptions(cluster)).containsEntry(info.getName(), "1");
    }

    @Test
    void proxyroRelationsStopExpandingAtProxy4() {
        // A null rootserver JSON is enough here, since only the links count for relations.
        ObClusterEntity ob1 = obCluster(null);
        ObClusterEntity ob2 = obCluster(null);
        ObClusterEntity ob3 = obCluster(null);
        // Graph: proxy1 (old min version) links ob1; proxy2 (old) links ob1 and ob2; proxy3 (min
        // VERSION) links ob2 and ob3; a fourth old proxy links ob3. Starting from proxy1, the walk
        // reaches proxy3 but goes no further, so ob3 and the fourth proxy are left out.
        ObproxyClusterEntity proxy1 = proxyCluster("3.2.3.0", ob1);
        ObproxyClusterEntity proxy2 = proxyCluster("3.2.3.0", ob1, ob2);
        ObproxyClusterEntity proxy3 = proxyCluster(VERSION, ob2, ob3);
        proxyCluster("3.2.3.0", ob3);

        ProxyroRelationResource relations = obproxyOperationManager.getProxyroRelations(
                obproxyService.getObproxyClusterWithoutObConnections(proxy1.getId()));

        assertThat(relations.getObproxyClusters()).extracting(ObproxyCluster::getId)
                .containsExactly(proxy1.getId(), proxy2.getId(), proxy3.getId());
        assertThat(relations.getObClusters()).extracting(ClusterInfo::getId).containsExactly(ob1.getId(), ob2.getId());
    }

    /**
     * Each call adds a new RUNNING server to the cluster. The string is split on commas, then on
     * the first = only, so values such as the config URL may contain =. A value containing a comma
     * would break the parse, and toMap throws on a repeated key.
     */
    private Map<String, String> startOptions(ObproxyClusterEntity cluster) {
        ObproxyServerEntity server = server(cluster, host(), ObproxyServerStatus.RUNNING);
        String options = obproxyOperationManager.buildStartObproxyOptionString(
                obproxyService.nullSafeGetCluster(cluster.getId()), server);
        return Arrays.stream(options.split(",")).map(option -> option.split("=", 2))
                .collect(Collectors.toMap(kv -> kv[0], kv -> kv[1]));
    }

    private ObproxyClusterEntity proxyCluster(String minVersion, ObClusterEntity... obClusters) {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        // The min version is changed after persist, so it is merged in a transaction before the
        // links are added.
        cluster.setMinVersion(minVersion);
        inTransaction(() -> entityManager.merge(cluster));
        Arrays.stream(obClusters).forEach(obCluster -> link(cluster, obCluster));
        return cluster;
    }
}
