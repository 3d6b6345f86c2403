package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Host records.
 */
public interface HostRepository extends JpaRepository<HostEntity, Long> {
}
