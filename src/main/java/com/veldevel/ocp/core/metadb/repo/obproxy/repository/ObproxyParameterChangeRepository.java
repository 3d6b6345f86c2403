/*
 * Reads and deletes change rows by cluster, either for all of its versions or for one.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterChangeEntity;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * The change log of obproxy cluster parameters, one row per change and version.
 */
public interface ObproxyParameterChangeRepository extends JpaRepository<ObproxyParameterChangeEntity, Long> {

    /**
     * The entity keeps Object equality, so each loaded row is its own element of the set.
     */
    Set<ObproxyParameterChangeEntity> findAllByObproxyClusterId(Long obproxyClusterId);

    List<ObproxyParameterChangeEntity> findAllByObproxyClusterIdAndVersion(Long obproxyClusterId, Long version);

    @Transactional
    void deleteAllByObproxyClusterId(Long obproxyClusterId);

    /**
     * Removes only the rows of that version and leaves the history of the other versions.
     */
    @Transactional
    void deleteAllByObproxyClusterIdAndVersion(Long obproxyClusterId, Long version);
}
