/*
 * JPA entity for host_type, referenced by HostEntity.hostType; it holds only a generated id and a
 * name.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A kind of host hardware.
 */
@Getter
@Setter
@Entity
@Table(name = "host_type")
public class HostTypeEntity {

    /**
     * Null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;
}
