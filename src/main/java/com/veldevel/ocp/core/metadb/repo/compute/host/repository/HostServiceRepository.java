package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Host reservations of services.
 */
public interface HostServiceRepository extends JpaRepository<HostServiceEntity, Long> {
}
