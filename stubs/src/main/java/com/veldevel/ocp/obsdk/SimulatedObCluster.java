// Stand-in for OB database clusters reached over JDBC.
package com.veldevel.ocp.obsdk;

import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.operator.UserOperator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

import org.springframework.jdbc.CannotGetJdbcConnectionException;

/**
 * Simulated clusters (name, obClusterId) whose tenants hold users and passwords.
 */
public class SimulatedObCluster {

    private static final List<SimulatedObCluster> CLUSTERS = new CopyOnWriteArrayList<>();

    @Getter
    private final String name;
    @Getter
    private final Long obClusterId;
    /** Tenant name to user name to password. */
    private final Map<String, Map<String, String>> tenants = new HashMap<>();

    private SimulatedObCluster(String name, Long obClusterId) {
        this.name = name;
        this.obClusterId = obClusterId;
    }

    /**
     * Creates a cluster, replacing one of the same name and id.
     */
    public static SimulatedObCluster create(String name, Long obClusterId) {
        SimulatedObCluster cluster = new SimulatedObCluster(name, obClusterId);
        CLUSTERS.removeIf(c -> c.name.equals(name) && c.obClusterId.equals(obClusterId));
        CLUSTERS.add(cluster);
        return cluster;
    }

    /**
     * The cluster of that name and id; a null id matches any id.
     */
    public static Optional<SimulatedObCluster> find(String name, Long obClusterId) {
        return CLUSTERS.stream()
                .filter(c -> c.name.equals(name) && (obClusterId == null || obClusterId.equals(c.obClusterId)))
                .findFirst();
    }

    /**
     * Logs in to a tenant of a cluster (null obClusterId: any id); fails on an unknown cluster, tenant or user
     * and on a wrong password.
     */
    public static ObAccessor connect(String clusterName, Long obClusterId, String tenantName, String username,
            String password) {
        SimulatedObCluster cluster = find(clusterName, obClusterId).orElseThrow(
                () -> new CannotGetJdbcConnectionException("Unknown OB cluster " + clusterName + ":" + obClusterId));
        String expected = cluster.getPassword(tenantName, username);
        if (expected == null || !expected.equals(password)) {
            throw new CannotGetJdbcConnectionException("Failed to connect to OB cluster " + clusterName,
                    new SQLException("Access denied for user '" + username + "@" + tenantName + "'", "28000"));
        }
        UserOperator userOperator = () -> {
            synchronized (cluster) {
                return new ArrayList<>(cluster.tenants.get(tenantName).keySet());
            }
        };
        return () -> userOperator;
    }

    /**
     * Adds a user (and its tenant if new) or sets its password.
     */
    public synchronized SimulatedObCluster addUser(String tenantName, String username, String password) {
        tenants.computeIfAbsent(tenantName, t -> new HashMap<>()).put(username, password);
        return this;
    }

    /**
     * The password of a user, or null if the tenant or user is unknown.
     */
    public synchronized String getPassword(String tenantName, String username) {
        return tenants.getOrDefault(tenantName, Map.of()).get(username);
    }
}
