package com.veldevel.ocp.core.metadb.repo.binlog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BinlogClusterRepository extends JpaRepository<BinlogClusterEntity, Long> {
}
