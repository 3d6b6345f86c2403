/*
 * Looks apps up by their unique name or by cluster, lists every name, and deletes a cluster's
 * apps.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyLoadBalanceAppEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * Client-side load-balancing apps of obproxy clusters.
 */
public interface ObproxyLoadBalanceAppRepository extends JpaRepository<ObproxyLoadBalanceAppEntity, Long> {

    /**
     * Empty when no app has that name; the unique name column allows at most one match.
     */
    Optional<ObproxyLoadBalanceAppEntity> findByName(String name);

    List<ObproxyLoadBalanceAppEntity> findAllByObproxyClusterId(Long obproxyClusterId);

    /**
     * Reads only the name column, without loading entities.
     */
    @Query("select a.name from ObproxyLoadBalanceAppEntity a")
    List<String> findAllNames();

    /**
     * Loads the cluster's apps and deletes them one by one in a single transaction.
     */
    @Transactional
    void deleteByObproxyClusterId(Long obproxyClusterId);
}
