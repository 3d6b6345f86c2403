/*
 * Reads and removes a cluster's stored parameter rows, either all of them or those of one version.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stored obproxy cluster parameters, one row per level and version.
 */
public interface ObproxyParameterRepository extends JpaRepository<ObproxyParameterEntity, Long> {

    /**
     * The entity keeps Object equality, so rows with equal content stay separate elements.
     */
    Set<ObproxyParameterEntity> findAllByObproxyClusterId(Long obproxyClusterId);

    @Transactional
    void deleteAllByObproxyClusterId(Long obproxyClusterId);

    /**
     * Loads the rows of that version and removes each one inside a transaction.
     */
    @Transactional
    void deleteAllByObproxyClusterIdAndVersion(Long obproxyClusterId, Long version);
}
