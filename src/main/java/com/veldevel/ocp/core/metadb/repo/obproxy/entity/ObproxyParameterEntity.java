package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import com.veldevel.ocp.odpsdk.enums.ConfigLevel;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored parameter of an obproxy cluster at one level and parameter version; a null value at a
 * non-global level marks a delete.
 */
@Getter
@Setter
@Entity
@Table(name = "obproxy_parameter")
public class ObproxyParameterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long obproxyClusterId;

    /**
     * A cluster can hold rows for several versions; deleteAllByObproxyClusterIdAndVersion drops
     * one version and keeps the others.
     */
    private Long version;

    private String name;

    /**
     * Nullable; the same 4096 length as the change log's before and after values.
     */
    @Column(length = 4096)
    private String value;

    /**
     * Stored by the constant's name, so renaming a ConfigLevel constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    private ConfigLevel configLevel;

    private Long vid;

    private String vip;

    private Integer vport;

    private String clusterName;

    private String tenantName;
}
