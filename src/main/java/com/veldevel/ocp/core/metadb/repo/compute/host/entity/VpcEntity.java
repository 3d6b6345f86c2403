package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A virtual network hosts belong to; a VPC other than the system one may have its own config server.
 */
@Getter
@Setter
@Entity
@Table(name = "vpc")
public class VpcEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Null for a VPC without its own config server.
     */
    private String configServerUrl;
}
