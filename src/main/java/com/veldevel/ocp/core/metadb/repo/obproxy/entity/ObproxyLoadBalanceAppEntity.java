/*
 * Maps one row of obproxy_load_balance_app per named app; the app points to its obproxy cluster
 * only through a plain id column, with no JPA relation.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.UpdateTimestamp;

/**
 * A client-side load-balance app: the obproxy addresses an application balances over, as JSON.
 */
@Getter
@Setter
@Entity
@Table(name = "obproxy_load_balance_app")
public class ObproxyLoadBalanceAppEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so saving a second app under a name already in use fails at the database.
     */
    @Column(unique = true)
    private String name;

    private Long obproxyClusterId;

    private String description;

    /**
     * The length of 65535 leaves room for a long JSON document of addresses.
     */
    @Column(length = 65535)
    private String loadBalanceInfoJson;

    /**
     * Hibernate sets this on insert and on every update, so it never needs setting by hand.
     */
    @UpdateTimestamp
    private OffsetDateTime updateTime;
}
