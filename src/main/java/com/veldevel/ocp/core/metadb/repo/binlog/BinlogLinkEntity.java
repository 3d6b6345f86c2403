package com.veldevel.ocp.core.metadb.repo.binlog;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A binlog instance whose tenant is reached through an obproxy cluster.
 */
@Getter
@Setter
@Entity
@Table(name = "binlog_link")
public class BinlogLinkEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Both ends are plain ids with no JPA relation, so nothing here cascades to or from them.
     */
    private Long obproxyClusterId;

    private Long binlogInstanceId;
}
