package com.veldevel.ocp.core.metadb.repo.binlog;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Links between obproxy clusters and binlog instances.
 */
public interface BinlogLinkRepository extends JpaRepository<BinlogLinkEntity, Long> {

    /**
     * Returns an empty list, not null, when the obproxy cluster has no links.
     */
    List<BinlogLinkEntity> findByObproxyClusterId(Long obproxyClusterId);
}
