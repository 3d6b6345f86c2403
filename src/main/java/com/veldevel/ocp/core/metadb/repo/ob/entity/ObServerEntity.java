/*
 * JPA entity for an OB server, located by IP and SQL port and owned by one cluster.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * An OB server of an OB cluster.
 */
@Getter
@Setter
@Entity
@Table(name = "ob_server")
public class ObServerEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String ip;

    /**
     * Together with ip, the pair ObServerRepository looks servers up by.
     */
    private Integer sqlPort;

    /**
     * ObClusterEntity has no inverse list of servers.
     */
    @ManyToOne
    private ObClusterEntity cluster;
}
