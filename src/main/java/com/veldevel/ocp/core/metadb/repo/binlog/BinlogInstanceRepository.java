package com.veldevel.ocp.core.metadb.repo.binlog;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Binlog instances, each serving one OB tenant.
 */
public interface BinlogInstanceRepository extends JpaRepository<BinlogInstanceEntity, Long> {
}
