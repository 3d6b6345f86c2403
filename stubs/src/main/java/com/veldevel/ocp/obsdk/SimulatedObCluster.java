// Stand-in for OB database clusters reached over JDBC: simulated clusters (name, obClusterId) whose tenants hold
// users and passwords.
package com.veldevel.ocp.obsdk;

import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.operator.UserOperator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

import org.springframework.jdbc.CannotGetJdbcConnectionException;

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

    public static void reset() {
        CLUSTERS.clear();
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
        return () -> new UserOperator() {
            @Override
            public List<String> listUsernames() {
                synchronized (cluster) {
                    return new ArrayList<>(cluster.tenants.get(tenantName).keySet());
                }
            }

            @Override
            public void changePassword(String user, String newPassword) {
                Objects.requireNonNull(newPassword, "password is null");
                synchronized (cluster) {
                    if (cluster.tenants.get(tenantName).replace(user, newPassword) == null) {
                        throw new IllegalArgumentException("Unknown user " + user + "@" + tenantName);
                    }
                }
            }
        };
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
