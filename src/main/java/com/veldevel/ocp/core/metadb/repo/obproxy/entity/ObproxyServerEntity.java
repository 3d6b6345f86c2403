/*
 * Maps one proxy process: its cluster, host, ports, install and run settings, status fields and
 * the parameter version it runs with. getAddress joins ip and sqlPort, and toString uses that
 * address in place of the full field list.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.core.constant.obproxy.ObproxyLBStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.operation.OperateStatus;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * An obproxy server: one proxy process on a host, in one cluster.
 */
@Getter
@Setter
@Entity
@Table(name = "obproxy_server")
public class ObproxyServerEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many servers share one cluster; as a JPA ManyToOne it loads eagerly by default.
     */
    @ManyToOne
    private ObproxyClusterEntity cluster;

    /**
     * The host is kept as a plain id, not as a relation.
     */
    private Long hostId;

    private String ip;

    private Integer sqlPort;

    private Integer exporterPort;

    private Integer rpcPort;

    /**
     * The proxy_id of the server, unique across all server clusters.
     */
    private Long obproxyId;

    private String version;

    @Enumerated(EnumType.STRING)
    private ObproxyServerStatus status;

    /**
     * New servers start in NORMAL operate status and ONLINE load-balance status unless they are
     * set otherwise.
     */
    @Enumerated(EnumType.STRING)
    private OperateStatus operateStatus = OperateStatus.NORMAL;

    @Enumerated(EnumType.STRING)
    private ObproxyLBStatus lbStatus = ObproxyLBStatus.ONLINE;

    private String runPath;

    private String runUser;

    private String installPath;

    private Long parameterVersion;

    /**
     * Written through ObproxyServerRepository.updateActiveTime without loading the entity.
     */
    private OffsetDateTime lastActiveTime;

    /**
     * Built by IPUtils.serverName from ip and the SQL port, not from the rpc or exporter port.
     */
    public String getAddress() {
        return IPUtils.serverName(ip, sqlPort);
    }

    @Override
    public String toString() {
        // Prints only id, address and status, leaving out the cluster relation and every other
        // field.
        return "ObproxyServerEntity(id=" + id + ", address=" + getAddress() + ", status=" + status + ")";
    }
}
