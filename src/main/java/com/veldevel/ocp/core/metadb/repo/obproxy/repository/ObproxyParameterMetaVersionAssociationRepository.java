/*
 * Finds the metadata association of one exact version string.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterMetaVersionAssociationEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Which parameter metadata rows belong to an obproxy version.
 */
public interface ObproxyParameterMetaVersionAssociationRepository
        extends JpaRepository<ObproxyParameterMetaVersionAssociationEntity, Long> {

    /**
     * Matches the exact string, not version order; the unique column allows at most one row.
     */
    Optional<ObproxyParameterMetaVersionAssociationEntity> findByVersion(String version);
}
