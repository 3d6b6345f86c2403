/*
 * JPA entity for a service reservation, the owning side of the host's services list.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A service reserved on a host under a name, with the version installed for it.
 */
@Getter
@Setter
@Entity
@Table(name = "host_service")
public class HostServiceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * This foreign key is what puts the reservation into HostEntity.services.
     */
    @ManyToOne
    private HostEntity host;

    /**
     * Stored as the constant's name, so renaming a HostServiceType constant leaves old rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private HostServiceType type;

    private String name;

    private String version;
}
