/*
 * JPA entity for an obproxy cluster, holding its access address, how it finds OB clusters,
 * versions, package OS, creator and timestamps. It refers to its VPC and certificate group, and
 * loads its servers and OB links eagerly through their inverse sides.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;

import jakarta.persistence.CascadeType;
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

import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * An obproxy cluster. {@code status} is the lock status; the running status is computed from the
 * servers.
 */
@Getter
@Setter
@Entity
@Table(name = "obproxy_cluster")
public class ObproxyClusterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String address;

    private Integer port;

    /**
     * Stored as the enum name: RS_LIST, CONFIG_URL or OB_SHARDING.
     */
    @Enumerated(EnumType.STRING)
    private ObproxyWorkMode workMode;

    /**
     * A new entity starts as UNLOCK; stored by the constant's name.
     */
    @Enumerated(EnumType.STRING)
    private ObproxyClusterLockStatus status = ObproxyClusterLockStatus.UNLOCK;

    /**
     * Starts at 0 for a new cluster instead of null.
     */
    private Long parameterVersion = 0L;

    private String maxVersion;

    private String minVersion;

    private String packageOperatingSystem;

    private Long creatorId;

    /**
     * Hibernate fills createTime on insert and refreshes updateTime on each flushed update; the
     * values set by hand are overwritten.
     */
    @CreationTimestamp
    private OffsetDateTime createTime;

    @UpdateTimestamp
    private OffsetDateTime updateTime;

    @ManyToOne
    private VpcEntity vpc;

    @ManyToOne
    private CertificateGroupEntity certificateGroup;

    /**
     * Servers and links go with the cluster when it is deleted.
     */
    @OneToMany(mappedBy = "cluster", cascade = CascadeType.REMOVE, fetch = FetchType.EAGER)
    private Set<ObproxyServerEntity> servers = new HashSet<>();

    /**
     * Inverse of ObLinkEntity.obproxyCluster, so a link joins by setting that field; REMOVE
     * cascades only when the cluster is removed through the entity manager, not by bulk delete
     * queries, and since ObLinkEntity does not override equals, the set compares links by object
     * identity.
     */
    @OneToMany(mappedBy = "obproxyCluster", cascade = CascadeType.REMOVE, fetch = FetchType.EAGER)
    private Set<ObLinkEntity> obLinks = new HashSet<>();
}
