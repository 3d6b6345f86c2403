package com.veldevel.ocp.core.metadb.repo.binlog;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A binlog service instance of one OB tenant, run by a binlog cluster.
 */
@Getter
@Setter
@Entity
@Table(name = "binlog_instance")
public class BinlogInstanceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A plain id with no JPA relation, so loading an instance does not load its binlog cluster.
     */
    private Long binlogClusterId;

    private String name;

    /**
     * The tenant is named by cluster name and tenant name, not by ids.
     */
    private String clusterName;

    private String tenantName;
}
