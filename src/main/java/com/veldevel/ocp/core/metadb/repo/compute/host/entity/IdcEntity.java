/*
 * JPA entity for idc, referenced by HostEntity.idc; Lombok gives getters and setters for its
 * generated id and name.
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
 * A data center hosts stand in.
 */
@Getter
@Setter
@Entity
@Table(name = "idc")
public class IdcEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;
}
