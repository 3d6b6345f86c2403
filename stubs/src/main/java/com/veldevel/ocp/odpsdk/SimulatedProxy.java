// Stand-in for a running proxy server as its admin interface sees it: parameters at global, cluster, tenant and
// vip level over a fixed dictionary (kept in a config file under the run path, so a restart keeps them), the
// version of its binary, its root@proxysys login, the root server list file it writes and its hot restart.
package com.veldevel.ocp.odpsdk;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.HashUtils;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.executor.SimulatedHost;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.obsdk.SimulatedObCluster;
import com.veldevel.ocp.odpsdk.enums.ConfigLevel;
import com.veldevel.ocp.odpsdk.enums.VisibleLevel;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.odpsdk.model.SecurityConfig;

import java.net.ConnectException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.BadSqlGrammarException;

/**
 * A proxy brought up by starting the obproxy process on a simulated host; it serves at the host's IP
 * and its listen_port until that process ends. It works under the host's lock.
 */
@Slf4j
public class SimulatedProxy {

    /**
     * The stub writes this file as a JSON list of entries in save, whereas the real proxy keeps a
     * SQLite database at this path.
     */
    public static final String CONFIG_FILE = "/etc/proxyconfig.db";
    public static final String RSLIST_FILE = "/etc/obproxy_rslist_info.json";
    private static final Map<String, SimulatedProxy> RUNNING = new ConcurrentHashMap<>();
    private static final Set<String> HASHED =
            Set.of("obproxy_sys_password", "observer_sys_password", "observer_sys_password1");
    /** name|default|need_reboot|visible_level|info. */
    private static final String DICTIONARY = String.join("\n",
            "app_name||Y|SYS|application name of the proxy",
            "listen_port|2883|Y|SYS|SQL port",
            "prometheus_listen_port|2884|Y|SYS|port of the metrics exporter",
            "rpc_listen_port|2885|Y|SYS|RPC port",
            "ip_listen_mode|1|Y|SYS|1 listens on IPv4, 2 on IPv4 and IPv6",
            "proxy_id|0|N|SYS|id of the proxy within its cluster",
            "client_session_id_version|1|N|SYS|version of client session ids",
            "proxy_local_cmd|0|N|SYS|local command: 2 restarts the proxy hot",
            "hot_upgrade_rollback_timeout|60s|N|SYS|time a new process has to come up in a hot restart",
            "hot_upgrade_exit_timeout|60s|N|SYS|time the old process has to exit in a hot restart",
            "rootservice_list||N|SYS|root servers ip:port;ip:port of the OB cluster",
            "rootservice_cluster_name||N|SYS|OB cluster of rootservice_list",
            "obproxy_config_server_url||N|SYS|config server URL",
            "enable_sharding|False|Y|SYS|sharding mode",
            "enable_shard_authority|False|N|SYS|sharding authority",
            "auto_scan_all|False|N|SYS|scan all sharding configs",
            "enable_get_rslist_remote|False|N|SYS|read the root server list remotely",
            "use_local_dbconfig|False|Y|SYS|use the local sharding config",
            "enable_metadb_used|True|Y|SYS|use the meta database",
            "enable_strict_kernel_release|True|Y|SYS|check the kernel release",
            "enable_proxy_scramble|False|N|SYS|scramble passwords between proxy and server",
            "enable_full_username|False|N|SYS|require user@tenant#cluster user names",
            "enable_cloud_full_username|False|N|USER|full user names for cloud tenants",
            "skip_proxy_sys_private_check|False|N|SYS|let root@proxysys log in from any address",
            "obproxy_sys_password||N|SYS|SHA-1 of the root@proxysys password",
            "observer_sys_password||N|SYS|SHA-1 of the proxyro password",
            "observer_sys_password1||N|SYS|SHA-1 of the previous proxyro password",
            "inspector_password||N|SYS|SHA-1 of the inspector password",
            "proxy_mem_limited|2G|N|USER|memory limit",
            "log_dir_size_threshold|64G|N|USER|log directory size limit",
            "prometheus_sync_interval|1m|N|USER|metrics sync interval",
            "sock_option_flag_out|0|N|USER|server socket options",
            "server_tcp_keepidle|5|N|USER|server keepalive idle seconds",
            "server_tcp_keepintvl|5|N|USER|server keepalive interval seconds",
            "server_tcp_keepcnt|5|N|USER|server keepalive probes",
            "client_sock_option_flag_out|0|N|USER|client socket options",
            "client_tcp_keepidle|5|N|USER|client keepalive idle seconds",
            "client_tcp_keepintvl|5|N|USER|client keepalive interval seconds",
            "client_tcp_keepcnt|5|N|USER|client keepalive probes",
            "max_connections|60000|N|USER|maximum server connections",
            "client_max_connections|8192|N|USER|maximum client connections",
            "work_thread_num|128|Y|USER|worker threads",
            "slow_query_time_threshold|500ms|N|USER|slow query threshold",
            "enable_compression_protocol|True|N|USER|compress the server protocol",
            "syslog_level|INFO|N|USER|log level",
            "proxy_idc_name||N|USER|IDC of the proxy",
            "proxy_route_policy||N|USER|route policy",
            "proxy_tenant_name||N|USER|default tenant",
            "obproxy_read_consistency|0|N|USER|read consistency",
            "obproxy_read_only|0|N|USER|read only",
            "enable_read_write_split|False|N|USER|read/write split",
            "enable_transaction_split|False|N|USER|transaction split",
            "target_db_server||N|USER|target servers",
            "obproxy_force_parallel_query_dop|1|N|USER|forced parallel degree",
            "read_state_retry_interval|1s|N|USER|read state retry interval",
            "ob_max_read_stale_time|5s|N|USER|maximum read staleness",
            "enable_client_ssl|False|N|USER|SSL towards clients",
            "enable_server_ssl|False|N|USER|SSL towards servers",
            "ssl_attributes||N|USER|SSL attributes",
            "init_sql||N|USER|SQL run on each new server session",
            "binlog_service_ip||N|USER|binlog service address");
    private static final Map<String, OdpParameter> DEFAULTS = DICTIONARY.lines()
            .map(line -> line.split("\\|", -1))
            .map(f -> OdpParameter.builder().configLevel(ConfigLevel.LEVEL_GLOBAL).name(f[0]).value(f[1])
                    .needReboot("Y".equals(f[2])).visibleLevel(VisibleLevel.valueOf(f[3])).info(f[4]).build())
            .collect(Collectors.toMap(OdpParameter::getName, Function.identity(), (a, b) -> a, LinkedHashMap::new));

    private final SimulatedHost host;
    @Getter
    private final String runPath;
    @Getter
    private final int port;
    @Getter
    private volatile ProcessInfo process;
    @Getter
    private volatile String versionInfo;
    @Getter
    private volatile SecurityConfig securityConfig;

    private SimulatedProxy(SimulatedHost host, String runPath, int port, ProcessInfo process, String versionInfo) {
        this.host = host;
        this.runPath = runPath;
        this.port = port;
        this.process = process;
        this.versionInfo = versionInfo;
    }

    public static Optional<SimulatedProxy> at(String ip, Integer port) {
        return Optional.ofNullable(RUNNING.get(ip + ":" + port));
    }

    /**
     * The proxy at the address; none fails as a refused connection.
     */
    public static SimulatedProxy reach(ConnectProperties properties) {
        return at(properties.getAddress(), properties.getPort()).orElseThrow(
                () -> new OdpConnectFailedException(properties, new ConnectException("Connection refused")));
    }

    /**
     * Logs in as root@proxysys: the password must match obproxy_sys_password (empty until it is set).
     */
    public static SimulatedProxy connect(ConnectProperties properties) {
        SimulatedProxy proxy = reach(properties);
        String stored = proxy.getValue("obproxy_sys_password");
        String given = Objects.toString(properties.getPassword(), "");
        if (!(stored.isEmpty() ? given.isEmpty() : stored.equals(HashUtils.sha1(given)))) {
            throw new OdpConnectFailedException(properties,
                    new SQLException("Access denied for user '" + properties.getUsername() + "'", "28000"));
        }
        return proxy;
    }

    /**
     * Starts the proxy binary in runPath: the persisted config of the run path, then the options
     * ("k=v,k=v"), name (app_name) and port (listen_port) over it. Throws if the process cannot run.
     */
    public static void start(SimulatedHost host, String binary, String runPath, String runUser, String name,
            Integer sqlPort, String optionString) {
        synchronized (host) {
            String version = host.readFile(binary);
            check(version != null, "No such file: " + binary);
            check(host.exists(runPath) && host.readFile(runPath) == null, "No such directory: " + runPath);
            List<OdpParameter> config = readConfig(host, runPath);
            Map<String, String> options = new LinkedHashMap<>();
            for (String option : Objects.toString(optionString, "").split(",")) {
                int eq = option.indexOf('=');
                check(option.isBlank() || eq > 0, "Bad option: " + option);
                if (eq > 0) {
                    options.put(option.substring(0, eq).trim(), option.substring(eq + 1));
                }
            }
            Optional.ofNullable(name).ifPresent(n -> options.put("app_name", n));
            Optional.ofNullable(sqlPort).ifPresent(p -> options.put("listen_port", p.toString()));
            options.forEach((key, value) -> store(config, OdpParameter.builder().name(key).value(value).build()));
            int port = Integer.parseInt(value(config, "listen_port"));
            // The stub checks only listen_port for a clash with another running proxy;
            // prometheus_listen_port and rpc_listen_port are stored but never bound or checked,
            // unlike the real proxy, which listens on them too.
            check(!RUNNING.containsKey(host.getIp() + ":" + port), "Address already in use: " + port);
            String arguments = Stream.of(name == null ? null : "-n " + name, sqlPort == null ? null : "-p " + sqlPort,
                    optionString == null ? null : "-o " + optionString)
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining(" "));
            SimulatedProxy proxy = new SimulatedProxy(host, runPath, port,
                    host.startProcess(binary, arguments, runPath, runUser), version);
            RUNNING.put(host.getIp() + ":" + port, proxy);
            proxy.save(config);
        }
    }

    public static void processEnded(SimulatedHost host, Integer pid) {
        RUNNING.values().removeIf(proxy -> proxy.host == host && proxy.process.getPid().equals(pid));
    }

    /**
     * The global parameters (set value or default) in dictionary order, then the entries of other levels.
     */
    public List<OdpParameter> listParameters() {
        synchronized (host) {
            List<OdpParameter> config = readConfig(host, runPath);
            Map<String, OdpParameter> global = config.stream().filter(p -> isGlobal(p))
                    .collect(Collectors.toMap(OdpParameter::getName, Function.identity()));
            return Stream.concat(DEFAULTS.values().stream().map(d -> global.getOrDefault(d.getName(), d)),
                    config.stream().filter(p -> !isGlobal(p)))
                    .map(p -> {
                        OdpParameter known = DEFAULTS.get(p.getName());
                        return p.toBuilder().info(known.getInfo()).needReboot(known.getNeedReboot())
                                .visibleLevel(known.getVisibleLevel()).build();
                    })
                    .collect(Collectors.toList());
        }
    }

    /**
     * Global value of a parameter (passwords read back as their SHA-1).
     */
    public String getValue(String name) {
        synchronized (host) {
            return value(readConfig(host, runPath), name);
        }
    }

    /**
     * Sets an entry at its level (none: global); a null value drops it. proxy_local_cmd=2 restarts hot.
     */
    public void setParameter(OdpParameter parameter) {
        synchronized (host) {
            if ("proxy_local_cmd".equals(parameter.getName()) && isGlobal(parameter)) {
                if ("2".equals(parameter.getValue())) {
                    hotRestart();
                }
                return;
            }
            List<OdpParameter> config = readConfig(host, runPath);
            store(config, parameter);
            save(config);
        }
    }

    public void setSecurityConfig(SecurityConfig config) {
        synchronized (host) {
            for (String path : List.of(config.getCaPath(), config.getServerCertPath(), config.getPrivateKeyPath())) {
                check(host.readFile(path) != null, "No such file: " + path);
            }
            this.securityConfig = config;
        }
    }

    /**
     * A new obproxy process takes over with the binary now at the same path, then the old one exits; if the
     * binary is gone, the old process stays.
     */
    private void hotRestart() {
        // The stub stops the old process as soon as the new one is started, so it never reads
        // hot_upgrade_exit_timeout or hot_upgrade_rollback_timeout, unlike the real proxy, whose
        // restart these timeouts govern.
        ProcessInfo old = process;
        String binary = host.readFile(old.getExecutable());
        if (binary == null) {
            log.warn("Hot restart of obproxy on {} failed: no binary {}", host.getIp(), old.getExecutable());
            return;
        }
        versionInfo = binary;
        process = host.startProcess(old.getExecutable(), old.getArguments(), old.getCwd(), old.getUser());
        host.stopProcesses(p -> p.getPid().equals(old.getPid()));
    }

    /**
     * Writes the config, and the root server list file when rootservice_list is set.
     */
    private void save(List<OdpParameter> config) {
        host.writeFile(runPath + CONFIG_FILE, JsonUtils.toJsonString(config));
        String rsList = value(config, "rootservice_list");
        if (rsList.isEmpty()) {
            return;
        }
        String clusterName = value(config, "rootservice_cluster_name");
        Map<String, Object> cluster = new HashMap<>();
        cluster.put("clusterName", clusterName);
        cluster.put("obClusterId", SimulatedObCluster.find(clusterName, null)
                .map(SimulatedObCluster::getObClusterId).orElse(null));
        cluster.put("rootServers", Arrays.stream(rsList.split(";"))
                .map(address -> Map.of("address", address, "sql_port",
                        Integer.valueOf(IPUtils.splitAddress(address)[1])))
                .collect(Collectors.toList()));
        host.writeFile(runPath + RSLIST_FILE, JsonUtils.toJsonString(List.of(cluster)));
    }

    private static List<OdpParameter> readConfig(SimulatedHost host, String runPath) {
        String content = host.readFile(runPath + CONFIG_FILE);
        return new ArrayList<>(content == null ? List.of() : JsonUtils.fromJsonList(content, OdpParameter.class));
    }

    private static String value(List<OdpParameter> config, String name) {
        return config.stream().filter(p -> isGlobal(p) && p.getName().equals(name)).findFirst()
                .orElse(DEFAULTS.get(name)).getValue();
    }

    /**
     * Adds or replaces the entry with the same key, or drops it for a null value; refuses an unknown name.
     */
    private static void store(List<OdpParameter> config, OdpParameter parameter) {
        String name = parameter.getName();
        if (!DEFAULTS.containsKey(name)) {
            throw new BadSqlGrammarException("set proxy parameter", "alter proxyconfig set " + name + " = ?",
                    new SQLException("Unknown config item: " + name, "42000"));
        }
        OdpParameter entry = parameter.toBuilder().info(null).needReboot(null).visibleLevel(null)
                .configLevel(isGlobal(parameter) ? ConfigLevel.LEVEL_GLOBAL : parameter.getConfigLevel()).build();
        config.removeIf(p -> p.getKey().equals(entry.getKey()));
        if (entry.getValue() != null) {
            if (HASHED.contains(name) && !entry.getValue().isEmpty()) {
                entry.setValue(HashUtils.sha1(entry.getValue()));
            }
            config.add(entry);
        }
    }

    private static boolean isGlobal(OdpParameter parameter) {
        return parameter.getConfigLevel() == null || parameter.getConfigLevel() == ConfigLevel.LEVEL_GLOBAL;
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
