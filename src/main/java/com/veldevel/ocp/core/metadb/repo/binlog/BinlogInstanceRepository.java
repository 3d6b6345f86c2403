package com.veldevel.ocp.core.metadb.repo.binlog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BinlogInstanceRepository extends JpaRepository<BinlogInstanceEntity, Long> {
}
