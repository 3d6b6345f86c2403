package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A system user of an obproxy cluster (such as proxyro) and its password in plain text.
 */
@Getter
@Setter
@Entity
@Table(name = "obproxy_sys_user")
public class ObproxySysUserEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A plain id, not a relation. findByClusterIdAndUsername expects at most one row per cluster
     * and username.
     */
    private Long clusterId;

    private String username;

    private String password;
}
