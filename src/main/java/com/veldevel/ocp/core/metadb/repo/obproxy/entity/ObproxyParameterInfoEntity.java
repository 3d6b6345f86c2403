package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import com.veldevel.ocp.core.constant.obproxy.ObproxyParameterType;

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
 * Dictionary entry of an obproxy parameter, valid from {@code version} on; the older source of the
 * dictionary, used when a version has no metadata of its own.
 */
@Getter
@Setter
@Entity
@Table(name = "obproxy_parameter_info")
public class ObproxyParameterInfoEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so the dictionary holds one entry per name, and a lookup by name finds at most one
     * row.
     */
    @Column(unique = true)
    private String name;

    /**
     * Kept as text; the repository compares it through Version rather than by string order.
     */
    private String version;

    @Enumerated(EnumType.STRING)
    private ObproxyParameterType type;

    private String allowedStringValues;

    private String maxValue;

    private String minValue;

    private String defaultValue;

    /**
     * Primitive, so a new entry starts as false, while readonly, a Boolean, can stay null.
     */
    private boolean needRestart;

    @Column(length = 1024)
    private String description;

    @Column(length = 1024)
    private String explanation;

    private Boolean readonly;
}
