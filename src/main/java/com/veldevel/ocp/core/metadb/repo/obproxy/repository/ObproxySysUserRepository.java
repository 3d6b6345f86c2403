/*
 * Finds a cluster's system user by name and removes all the users of a cluster.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxySysUserEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * System users (such as proxyro) of obproxy clusters.
 */
public interface ObproxySysUserRepository extends JpaRepository<ObproxySysUserEntity, Long> {

    /**
     * Empty when that cluster has no user with the name.
     */
    Optional<ObproxySysUserEntity> findByClusterIdAndUsername(Long clusterId, String username);

    /**
     * Loads the cluster's users and deletes each one inside a transaction.
     */
    @Transactional
    void deleteAllByClusterId(Long clusterId);
}
