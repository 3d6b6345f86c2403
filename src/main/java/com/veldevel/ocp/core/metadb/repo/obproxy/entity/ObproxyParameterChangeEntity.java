/*
 * Maps obproxy_parameter_change rows. Each row records one parameter's value before and after a
 * change, the user who made it, and the level and scope the value applies at. Rows are keyed by
 * cluster id and parameter version.
 */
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

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.UpdateTimestamp;

/**
 * One change of an obproxy cluster parameter, recorded with the parameter version it made.
 */
@Getter
@Setter
@ToString
@Entity
@Table(name = "obproxy_parameter_change")
public class ObproxyParameterChangeEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long obproxyClusterId;

    private Long version;

    private String name;

    /**
     * Id of the user who made the change, kept as a plain number rather than a relation.
     */
    private Long operatorId;

    /**
     * Both values allow 4096 characters, the same length as the stored parameter value.
     */
    @Column(length = 4096)
    private String valueBefore;

    @Column(length = 4096)
    private String valueAfter;

    /**
     * Stored by enum name, so renaming a ConfigLevel constant makes existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private ConfigLevel configLevel;

    /**
     * These scope columns repeat those of ObproxyParameterEntity, so a change row can be matched
     * to the stored parameter it touched.
     */
    private Long vid;

    private String vip;

    private Integer vport;

    private String clusterName;

    private String tenantName;

    @UpdateTimestamp
    private OffsetDateTime updateTime;
}
