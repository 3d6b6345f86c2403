package com.veldevel.ocp.core.metadb.repo.binlog;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BinlogLinkRepository extends JpaRepository<BinlogLinkEntity, Long> {

    List<BinlogLinkEntity> findByObproxyClusterId(Long obproxyClusterId);
}
