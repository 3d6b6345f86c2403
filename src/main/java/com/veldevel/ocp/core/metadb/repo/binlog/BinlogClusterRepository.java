package com.veldevel.ocp.core.metadb.repo.binlog;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Binlog service clusters.
 */
public interface BinlogClusterRepository extends JpaRepository<BinlogClusterEntity, Long> {
}
