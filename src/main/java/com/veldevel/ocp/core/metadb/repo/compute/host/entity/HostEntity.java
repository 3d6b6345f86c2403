/*
 * JPA entity for a host, linking it to its VPC, data center and hardware type, and listing the
 * services reserved on it.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A host of the server, reached through its agent at the inner IP address.
 */
@Getter
@Setter
@Entity
@Table(name = "host")
public class HostEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String innerIpAddress;

    private String kind;

    private String architecture;

    /**
     * These three references are foreign keys owned by the host row.
     */
    @ManyToOne
    private VpcEntity vpc;

    @ManyToOne
    private IdcEntity idc;

    @ManyToOne
    private HostTypeEntity hostType;

    /**
     * Inverse side of HostServiceEntity.host, loaded with the host; a reservation joins this list
     * by setting its host, not by being added here.
     */
    @OneToMany(mappedBy = "host", fetch = FetchType.EAGER)
    private List<HostServiceEntity> services = new ArrayList<>();
}
