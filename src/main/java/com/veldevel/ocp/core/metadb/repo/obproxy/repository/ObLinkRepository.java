/*
 * Bulk JPQL deletes of links, chosen by obproxy cluster id, OB cluster name and OB cluster id in
 * three combinations. Each delete runs in a transaction, skips entity callbacks and cascades, and
 * then clears the persistence context, which detaches every entity the caller had loaded in it.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Links between obproxy clusters and the OB clusters they serve.
 */
public interface ObLinkRepository extends JpaRepository<ObLinkEntity, Long> {

    /**
     * Removes the proxy cluster's links to any OB cluster of that name, whatever its id; returns
     * the number of rows deleted.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("delete from ObLinkEntity l where l.obproxyCluster.id = :obproxyClusterId and l.obClusterName = :obClusterName")
    int deleteByObproxyClusterAndObClusterName(@Param("obproxyClusterId") Long obproxyClusterId,
            @Param("obClusterName") String obClusterName);

    /**
     * Also requires the OB cluster id, so links to another OB cluster with the same name are kept.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("delete from ObLinkEntity l where l.obproxyCluster.id = :obproxyClusterId"
            + " and l.obClusterName = :obClusterName and l.obClusterId = :obClusterId")
    int deleteByObproxyClusterAndObClusterNameAndObClusterId(@Param("obproxyClusterId") Long obproxyClusterId,
            @Param("obClusterName") String obClusterName, @Param("obClusterId") Long obClusterId);

    /**
     * Removes that OB cluster's links from every obproxy cluster at once.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("delete from ObLinkEntity l where l.obClusterName = :obClusterName and l.obClusterId = :obClusterId")
    int deleteByObClusterNameAndObClusterId(@Param("obClusterName") String obClusterName,
            @Param("obClusterId") Long obClusterId);
}
