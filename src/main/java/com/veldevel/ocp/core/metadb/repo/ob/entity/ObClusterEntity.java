/*
 * JPA entity for an OB cluster, tied to its VPC and listing its tenants through
 * ObTenantEntity.cluster.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An OB cluster managed by the server, with its tenants.
 */
@Getter
@Setter
@Entity
@Table(name = "ob_cluster")
public class ObClusterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A cluster is found by name together with obClusterId, as ObClusterRepository does; the name
     * alone may match several rows.
     */
    private String name;

    private Long obClusterId;

    private String obVersion;

    private String type;

    /**
     * The rootserver list as JSON: [{"svr_ip": ..., "sql_port": ...}].
     */
    @Column(length = 4096)
    private String rootServerJson;

    /**
     * Stored as the enum constant's name.
     */
    @Enumerated(EnumType.STRING)
    private ObClusterStatus status;

    @ManyToOne
    private VpcEntity vpc;

    /**
     * Inverse side, loaded with the cluster; a tenant is linked by setting ObTenantEntity.cluster,
     * and a new cluster starts with an empty list.
     */
    @OneToMany(mappedBy = "cluster", fetch = FetchType.EAGER)
    private List<ObTenantEntity> tenants = new ArrayList<>();
}
