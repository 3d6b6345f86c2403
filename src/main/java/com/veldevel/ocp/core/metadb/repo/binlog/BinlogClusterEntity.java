/*
 * JPA entity for the binlog_cluster table, with Lombok getters and setters on every field.
 */
package com.veldevel.ocp.core.metadb.repo.binlog;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A binlog cluster and the address its service listens at.
 */
@Getter
@Setter
@Entity
@Table(name = "binlog_cluster")
public class BinlogClusterEntity {

    /**
     * IDENTITY leaves the id null until the row is inserted and the database assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String address;

    private Integer port;
}
