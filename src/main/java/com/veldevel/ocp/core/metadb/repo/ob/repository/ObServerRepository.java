/*
 * Spring Data repository of OB servers.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * OB servers of the OB clusters.
 */
public interface ObServerRepository extends JpaRepository<ObServerEntity, Long> {

    /**
     * Single match on address; more than one row with the pair makes Spring Data throw.
     */
    Optional<ObServerEntity> findByIpAndSqlPort(String ip, Integer sqlPort);
}
